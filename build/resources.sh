#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of each AAR that the pom names on the
# class path, and links the app's resources with the AARs' through Debian's aapt, which writes R.java
# for the app and for each library package, and the resource APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
rm -rf $T/aar-res && mkdir -p $T/aar-res
args=() packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar) d=$T/aar/$name
  [ "$d" -nt "$aar" ] || { rm -rf "$d"; unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true; }
  if [ -f "$d/classes.jar" ]; then
    case "$name" in monitor-*) dest=$T/test-classes ;; *) dest=$T/classes ;; esac
    unzip -qo "$d/classes.jar" -x "META-INF/*" -d $dest 2>/dev/null || [ $? = 11 ]
  fi
  case "$name" in monitor-*) continue ;; esac
  [ -f "$d/AndroidManifest.xml" ] && packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$d/res" ]; then cp -r "$d/res" $T/aar-res/$name; args+=(-S $T/aar-res/$name); fi
done
# aapt 1 links against Android 10's framework: leave out what only newer releases hold, and write the
# newer resource forms (macros, <id>, fractions as dimensions) in the older ones.
find $T/aar-res -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -prune -exec rm -rf {} +
perl build/sanitize-res.pl $T/aar-res/*
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I $FRAMEWORK --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_ 2>&1 | grep -v 'has no default translation' | grep . || true
test -f $T/resources.ap_
# Library code reads the index of android:lStar (Android 12), which aapt 1 can't link: it reads the app's lStar instead.
find $T/generated-sources/r -name R.java -exec perl -pi -e 's/^(\s*)public static final int (\w+)_lStar = (\d+);$/$&\n$1public static final int $2_android_lStar = $3;/' {} +
