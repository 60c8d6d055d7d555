#!/usr/bin/env bash
# Unpacks the pinned Android libraries into target/, links their resources with aapt into R
# classes and one resource apk, then runs Maven with the arguments given.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target C=androidx.compose V=1.7.6 L=androidx.lifecycle K=org.jetbrains.kotlinx:kotlinx-coroutines
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/gen
res=() pkgs=()
unpack() { # G:A:V[:jar] into $1; main AARs' resources go to aapt
  IFS=: read -r g a v t <<< "$2"
  t=${t:-aar} f=~/.m2/repository/${g//.//}/$a/$v/$a-$v.$t d=$T/aar/$g.$a
  [ -f $f ] || mvn -q dependency:get -Dartifact=$g:$a:$v:$t -Dtransitive=false
  [ $t = jar ] && { unzip -qo $f -d $1; return; }
  rm -rf $d && unzip -qo $f -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $1
  [ $1 != $T/classes ] || [ ! -d $d/res ] || res+=(-S $d/res) pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
}
for x in $C.runtime:runtime{,-saveable}-android:$V $C.ui:ui{,-graphics,-text,-unit,-geometry,-util}-android:$V \
  $C.foundation:foundation{,-layout}-android:$V $C.animation:animation{,-core}-android:$V $C.material:material-ripple-android:$V \
  $C.material3:material3-android:1.3.1 androidx.activity:activity{,-compose}:1.9.3 androidx.core:core{,-ktx}:1.13.1 \
  $L:lifecycle-{runtime,viewmodel,runtime-compose}-android:2.8.7 $L:lifecycle-viewmodel-savedstate:2.8.7 \
  androidx.savedstate:savedstate:1.2.1 androidx.customview:customview-poolingcontainer:1.0.0 androidx.emoji2:emoji2:1.3.0 \
  androidx.arch.core:core-runtime:2.2.0 androidx.tracing:tracing:1.1.0 com.google.android.gms:play-services-{tasks:18.2.0,basement:18.4.0} \
  androidx.collection:collection-jvm:1.4.4:jar $L:lifecycle-common-jvm:2.8.7:jar androidx.arch.core:core-common:2.2.0:jar \
  $K-{core-jvm,android}:1.8.1:jar; do unpack $T/classes $x; done
for x in $C.ui:ui-test{,-junit4}-android:$V androidx.test:monitor:1.8.0 androidx.test:core:1.7.0 androidx.test.ext:junit:1.3.0 \
  androidx.test.espresso:espresso-{core,idling-resource}:3.7.0 org.hamcrest:hamcrest-library:1.3:jar $K-test-jvm:1.8.1:jar
do unpack $T/test-classes $x; done
# aapt 1 takes neither <id name=...> in values nor the attribute android:lStar.
find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages $(IFS=:; echo "${pkgs[*]}") -J $T/gen -F $T/res.apk
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
printf "android_resource_apk=$T/res.apk\nandroid_merged_manifest=$PWD/src/main/AndroidManifest.xml\n" > $T/test-classes/com/android/tools/test_config.properties
mvn "$@"
