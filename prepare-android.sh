#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that it copied into target/aar-main and
# target/aar-test, puts their classes on the class path, and makes R and the resource apk with aapt.
set -e
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-classes $t/generated-sources/r $t/assets
pkgs=""
resdirs=""
for scope in main test; do
    out=$t/classes
    [ $scope = test ] && out=$t/test-classes
    for a in $t/aar-$scope/*.aar; do
        d=$t/aar-x/$(basename "$a" .aar)
        [ -d "$d" ] && continue # the test folder repeats the main one
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qo "$j" -d "$out"
        done
        if [ $scope = main ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
            # aapt 1 reads no <id name="x"/>, which aapt 2 writes
            find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
            resdirs="$resdirs -S $d/res"
            pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $resdirs \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
    -J $t/generated-sources/r -F $t/resources.ap_
# aapt's Manifest.java would clash with the project's own in.mellavo.wordon.Manifest
rm -f $t/generated-sources/r/in/mellavo/wordon/Manifest.java
