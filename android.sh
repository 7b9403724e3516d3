#!/usr/bin/env bash
# Android build steps that plain Maven lacks, run by Maven at initialize: unpacks the AARs that
# copy-dependencies put in target/aar-main and target/aar-test onto the class paths, then has
# Debian's aapt write R (for the app and each AAR package) and the resource package
# target/resources.ap_ that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
res=() packages=()
for kind in main test; do
  classes=target/classes; [ $kind = test ] && classes=target/test-classes
  mkdir -p $classes
  for aar in target/aar-$kind/*.aar; do
    [ -f "$aar" ] || continue
    [ $kind = test ] && [ -f "target/aar-main/$(basename "$aar")" ] && continue
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$OLDPWD/$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd $classes && jar xf "$OLDPWD/$jar")
    done
    [ $kind = main ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -f "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/generated-sources/r -F target/resources.ap_
