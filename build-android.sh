#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the support-library AARs that Maven copied to
# target/aar, puts their classes on the class path (target/classes, test AARs in
# target/test-classes), and has aapt make R for the app and each library package, and
# target/resources.ap_ for Robolectric.
set -euo pipefail
target=$1
framework=$2
cd "$(dirname "$0")"
rm -rf "$target/aar/x"
packages=()
resdirs=()
for scope in main test; do
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-classes
    mkdir -p "$out"
    while IFS= read -r aar; do
        dir=$target/aar/x/$scope/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*' >/dev/null 2>&1
        done
        if [ "$scope" = main ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
        fi
    done < <(find "$target/aar/$scope" -name '*.aar' 2>/dev/null | sort)
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${resdirs[@]}" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
