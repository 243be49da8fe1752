#!/usr/bin/env bash
# Unpacks the AARs that the build copied to target/aars and compiles the app's resources with
# theirs into R classes and target/resources.ap_ (Debian's aapt v1, framework API 29).
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/generated-sources/r
for f in target/aars/*.aar; do
  n=$(basename "$f" .aar)
  mkdir -p "target/aar/$n"
  unzip -qo "$f" -d "target/aar/$n"
done
res=() pkgs=()
# material and appcompat first, so their overlays win over the older libraries' copies
for d in target/aar/material target/aar/appcompat $(ls -d target/aar/* | grep -v -e '/material$' -e '/appcompat$'); do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
