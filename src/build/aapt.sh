#!/usr/bin/env bash
# Build step, run by pom.xml in generate-sources. Maven puts no AAR on a class path, so this
# unpacks each AAR under target/aar/, copies its classes into target/classes (test AARs into
# target/test-classes), and links src/main/res with the libraries' resources through aapt, which
# writes R for the app and each library package, and target/resources.ap_ for Robolectric.
# Usage: aapt.sh TARGET_DIR MAIN_AARS TEST_AARS   (each list separated by ':')
set -euo pipefail
target=$1
res=(-S src/main/res)
packages=()

unpack() { # $1: AAR list, $2: class folder, $3: "res" to link the AARs' resources
    local aar dir jar IFS=:
    mkdir -p "$2"
    for aar in $1; do
        dir=$target/aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*'; fi
        done
        if [ "${3:-}" = res ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            if [ -d "$dir/res" ]; then
                # aapt 1 takes no <id name="..."/> in values, only <item type="id" .../>.
                find "$dir/res" -name 'values*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^/]*\/>/<item type="id" name="\1"\/>/g' {} +
                res+=(-S "$dir/res")
            fi
        fi
    done
}

unpack "$2" "$target/classes" res
unpack "$3" "$target/test-classes"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
