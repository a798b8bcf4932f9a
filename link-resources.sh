#!/usr/bin/env bash
# Links the app's resources with those of its AARs through Debian's aapt, writes the AARs' R classes
# for javac, unpacks the AARs' classes onto the class paths and tells Robolectric where the linked
# resources are. Maven runs it before compiling; the app's own R is the committed R.java.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aapt
rm -rf "$out"
mkdir -p "$out/r" target/classes target/test-classes/com/android/tools
res=()
packages=()
for aar in target/aar/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # androidx.test's monitor and espresso-idling-resource come with Robolectric, for the tests alone.
    case "$aar" in
        */monitor-* | */espresso-idling-resource-*) classes=target/test-classes ;;
        *) classes=target/classes ;;
    esac
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/r" -F "$out/resources.ap_"
rm "$out/r/com/example/floatingwidgetdemo/R.java"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.floatingwidgetdemo
PROPERTIES
