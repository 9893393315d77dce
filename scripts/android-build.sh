#!/bin/bash
# Android steps the Maven build runs in generate-sources: puts the unpacked AARs' classes beside the app's,
# compiles the app's and the AARs' res/ with Debian's aapt into R.java and resources.ap_, and points
# Robolectric at them (com/android/tools/test_config.properties).
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools" "$target/assets"
jetify=()
for file in "$target"/aars/*.aar; do
    aar=${file%.aar}
    if [ "$file" -nt "$aar" ]; then
        rm -rf "$aar" && unzip -qo "$file" -d "$aar"
        # aapt v1 reads no <id> tag in values: the same id written as an item
        sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$aar"/res/values*/*.xml 2>/dev/null || true
        # a library still built on the old support library is rewritten to AndroidX, as Gradle's jetifier does
        if ! grep -q 'package="androidx' "$aar/AndroidManifest.xml" && unzip -p "$aar/classes.jar" | grep -ac "android/support/" > /dev/null; then
            jetify+=("$aar/classes.jar" "$aar/classes-androidx.jar")
        fi
    fi
done
if [ ${#jetify[@]} -gt 0 ]; then
    java -cp "$(echo "$target"/jetifier/*.jar | tr ' ' :)" "$base/scripts/Jetify.java" "${jetify[@]}"
    for ((i = 1; i < ${#jetify[@]}; i += 2)); do mv "${jetify[i]}" "${jetify[i - 1]}"; done
fi
res_args=()
packages=()
for file in "$target"/aars/*.aar; do
    aar=${file%.aar}
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
    for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"; done
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
cp -r "$base/src/main/assets/." "$target/assets/" 2>/dev/null || true
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -A "$target/assets" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.brararo.jewelry
EOF
