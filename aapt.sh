#!/bin/bash
# Runs in generate-resources, after maven-dependency-plugin:build-classpath listed every AAR in target/aars.txt
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p src/main/assets
A=target/aar; rm -rf $A target/r-gen; mkdir -p $A target/classes target/r-gen
# 0) unpack each AAR (classes.jar, res/, AndroidManifest.xml)
tr ':' '\n' < target/aars.txt | while read -r f; do
  [ -n "$f" ] && unzip -qo "$f" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$A/$(basename "$f" .aar)" 2>/dev/null || true
done
# 1) classes.jar of every AAR -> target/classes (on compile and test class path)
for j in $A/*/classes.jar; do unzip -qo "$j" -d target/classes; done
# 2) make aapt2-era AAR values palatable to aapt 1: <id name=x/> -> <item type="id" name=x/>;
#    android:lStar (API 31) is unknown to Android-10 framework-res -> drop it from the styleable
sed -i -e 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' -e '/"android:lStar"/d' $A/*/res/values*/*.xml
# 3) one resource table: app res first (wins), every AAR res as auto-added overlay, R for every library package
RES=(); PKGS=()
for d in $A/*; do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -v '^com\.talvator\.remote$' | paste -sd:)
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -m -J target/r-gen --extra-packages "$EXTRA"
# 4) compile library R classes (our own R.java is hand-written in src/main/java)
find target/r-gen -name R.java ! -path '*/com/talvator/remote/*' > target/r-gen/files.txt
javac -nowarn -encoding UTF-8 -d target/classes @target/r-gen/files.txt
