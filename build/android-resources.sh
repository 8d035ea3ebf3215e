#!/usr/bin/env bash
# Called by Maven at generate-sources: unpacks each AAR's classes onto the class path (test-only AARs
# into target/test-classes), makes R and the binary resource APK with aapt, and writes Robolectric's
# test_config.properties.
set -e
cd "$(dirname "$0")/.."
t=target
gen=$t/generated-sources/r
mkdir -p $t/classes $t/test-classes $gen $t/aar/x
res=''
for a in $t/aar/main/*.aar $t/aar/test/*.aar; do
  n=$(basename $a .aar); d=$t/aar/x/$n; out=$t/classes
  case $a in */test/*) [ -f $t/aar/main/$n.aar ] && continue; out=$t/test-classes;; esac
  rm -rf $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out
  for j in $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  case $n in androidx.*) continue;; esac
  case $a in */main/*) [ -d $d/res ] && res="$res -S $d/res";; esac
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --extra-packages com.syrorix.framework:android.support.v7.appcompat:android.support.constraint:android.support.v7.recyclerview:android.support.compat:android.support.coreui:android.support.coreutils:android.support.fragment:android.support.transition:android.support.coordinatorlayout:com.android.databinding.library.baseAdapters:com.bumptech.glide \
  -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml \
  -S src/main/res $res -A src/main/assets -J $gen -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=myco.jp.smilecall\n' \
  $PWD/src/main/AndroidManifest.xml $PWD/$t/resources.ap_ $PWD/src/main/assets > $t/test-classes/com/android/tools/test_config.properties
