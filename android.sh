#!/usr/bin/env bash
# Build step run by Maven (generate-sources): Maven puts no AAR on a class path, so this unpacks
# each AAR's classes into target/classes (the test-only ones into target/test-libs), then has
# Debian's aapt make R for the app and every AAR package, and the resource apk Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/generated-sources/r $t/test-libs
mkdir -p $t/aar $t/classes $t/test-libs/com/android/tools $t/generated-sources/r
res=()
packages=()
for f in $t/aars/*.aar; do
    name=$(basename "$f" .aar)
    d=$t/aar/$name
    unzip -q -o "$f" -d "$d"
    out=$t/classes
    case $name in androidx.test.*) out=$t/test-libs ;; esac
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        # exit 11: an empty jar, such as support-v4's
        [ -f "$jar" ] && { unzip -q -o "$jar" -d "$out" || [ $? = 11 ]; }
    done
    case $name in androidx.test.*) continue ;; esac
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    # the androidx res clash with the support library's attrs: their R classes are still made
    case $name in androidx.*) continue ;; esac
    [ -d "$d/res" ] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
top=$(pwd)
cat > $t/test-libs/com/android/tools/test_config.properties <<EOF
android_resource_apk=$top/$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
EOF
