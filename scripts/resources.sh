#!/usr/bin/env bash
# Unpacks the .aar libraries into the class folders and makes R and the resource apk with Debian's aapt
# (run by Maven in generate-sources; there is no Android Gradle plugin here).
set -euo pipefail
t=target
rm -rf $t/aar-res && mkdir -p $t/aar-res $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in $t/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ $scope = test ] && [ -e $t/aars/main/$name.aar ] && continue
    d=$t/aar-res/$name; mkdir -p $d
    unzip -qo "$aar" -d $d
    for jar in $d/classes.jar $d/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d $out -x 'META-INF/*'; done
    if [ $scope = main ] && [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
      find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S $d/res)
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
