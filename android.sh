#!/usr/bin/env bash
# Run by Maven before compiling: fetches Capacitor's Android source, unpacks the AARs' classes and
# links all resources into target/app.apk.
set -e
cd target
[ -d capacitor ] || { npm pack -q @capacitor/android@6.2.1; tar xzf capacitor-android-6.2.1.tgz; mv package/capacitor .; }
res=() pkgs=()
for a in aar/*.aar; do
  d=${a%.aar}; unzip -qo $a -d $d; unzip -qo $d/classes.jar -d classes
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  [ -d $d/res ] && res+=(-S $d/res)
done
sed -i 's/<id name/<item type="id" name/' aar/*/res/values/values.xml
aapt package -f -m -J capacitor/src/main/java -M ../src/main/AndroidManifest.xml -S ../src/main/res -S capacitor/src/main/res "${res[@]}" \
  --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk -A capacitor/src/main/assets -F app.apk \
  --custom-package com.getcapacitor.android --extra-packages $(IFS=:; echo "${pkgs[*]}")
