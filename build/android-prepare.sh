#!/bin/sh
# Run by Maven in generate-sources (exec-maven-plugin): brings the AARs that Maven copied to
# target/aars into the build (their classes.jar into target/classes, Robolectric's test-only ones
# into target/test-aar-classes), makes R with Debian's aapt for the app, its own modules and every
# AAR package, and writes the test_config.properties through which Robolectric finds the result.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/test-aar-classes $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-aar-classes $T/generated-sources/r $T/classes/com/android/tools

# A library's resources go before those of the libraries it depends on.
first=""; design=""; middle=""; last=""
packages="com.lanvavex.shoppingguide_new:com.elrimex.media:me.majiajie.emoji"
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  case "$name" in
    androidx.test*) dest=$T/test-aar-classes ;;
    *) dest=$T/classes ;;
  esac
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$dest" || [ $? -eq 11 ]  # 11: an empty jar
  fi
  case "$name" in androidx.test*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages:$pkg"
    case "$name" in
      com.android.support.support-compat*|com.android.support.support-core*|com.android.support.coordinatorlayout*|com.android.support.transition*|com.android.support.support-media*) last="$last -S $dir/res" ;;
      com.android.support.design*) design="-S $dir/res" ;;
      com.android.support.appcompat*|com.android.support.recyclerview*|com.android.support.cardview*) middle="$middle -S $dir/res" ;;
      *) first="$first -S $dir/res" ;;
    esac
  fi
done
stubres=""
[ -d stubs/src/main/res ] && stubres="-S stubs/src/main/res"
mkdir -p src/main/res src/main/assets
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res $stubres $first $design $middle $last -A src/main/assets \
  --extra-packages "$packages" \
  -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/src/main/assets
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=com.lanvavex.shoppingguide
EOF
