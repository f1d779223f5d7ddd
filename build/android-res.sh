#!/usr/bin/env bash
# Unpacks the AARs that Maven gathered into target/aars (their classes onto the class path), links the
# app's and their resources with aapt, compiles the R classes and tells Robolectric where the app is.
set -euo pipefail
t=target
find src/main/res src/main/AndroidManifest.xml pom.xml "$0" -newer $t/resources.apk 2>/dev/null | grep -q . ||
  { [ -f $t/resources.apk ] && exit 0; }
rm -rf $t/aar $t/gen && mkdir -p $t/aar $t/gen $t/classes $t/test-classes/com/android/tools
res=() pkgs=()
for aar in $t/aars/*/*.aar; do
  d=$t/aar/$(basename "$aar" .aar) out=$t/classes
  [[ $aar == $t/aars/test/* ]] && out=$t/test-classes
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
  if [ -d "$d/res" ]; then
    # aapt v1 takes no <id name="x"/> shorthand.
    sed -i 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' "$d"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$d/res") pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/gen -F $t/resources.apk
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=org.telbenor.samsungtvcontrol\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
