#!/bin/sh
# Debian's aapt packages the manifest + res into target/android/app.apk (binary resources for
# Robolectric, see src/test/resources/com/android/tools/test_config.properties) and writes R.java.
# usage: android-res.sh <basedir> <builddir>
set -e
B=$1 T=$2
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/generated-sources/aapt" "$T/android"
if ! command -v aapt >/dev/null 2>&1 || [ ! -f $FW ]; then
  echo "android-res.sh: installing Debian packages aapt android-framework-res" >&2
  { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res; } \
    >"$T/apt.log" 2>&1 || { cat "$T/apt.log" >&2; exit 1; }
fi
aapt package -f -m -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" -I $FW \
  -J "$T/generated-sources/aapt" -F "$T/android/app.apk"
