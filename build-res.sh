#!/bin/bash
# Unpacks the AARs' classes into target/classes and compiles the resources with aapt.
set -e
cd "$(dirname "$0")"
T=$(realpath -m "${1:-target}"); rm -rf $T/aar-res $T/generated-sources/r; mkdir -p $T/classes $T/aar-res $T/generated-sources/r $T/test-classes/com/android/tools
S=""; P=""
for a in $T/aars/*.aar; do
  n=$(basename $a .aar); d=$T/aar-res/$n; mkdir -p $d
  unzip -q -o $a classes.jar 'res/*' AndroidManifest.xml -d $d 2>/dev/null || true
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -x 'META-INF/*' -d $T/classes
  if [ -d $d/res ]; then
    grep -rl '<id name=' $d/res | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
    grep -rl 'android:lStar' $d/res | xargs -r sed -i '/android:lStar/d'
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $S --extra-packages "${P#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --custom-package com.taldania.wastelibrary -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.taldania.wastelibrary
P
