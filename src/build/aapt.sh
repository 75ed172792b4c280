#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources) after it copied the androidx AARs into target/aars.
# Unpacks each AAR: its classes go into target/classes, where compile and test see them; then
# Debian's aapt makes R for the app and for every library package, and the resource file that
# Robolectric loads, named in com/android/tools/test_config.properties on the test class path.
set -euo pipefail
cd "$(dirname "$0")/../.."
out=$PWD/target
res=() packages=()
for aar in "$out"/aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$out/classes"
    fi
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # aapt 1 does not know the <id name="..."/> shorthand
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res+=(-S "$dir/res")
        packages+=("$(grep -o -m1 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.jaltato.android
PROPS
