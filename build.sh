#!/usr/bin/env bash
# Fetches the pinned Android libraries (Maven can't resolve their tree), unpacks their classes
# into target/, links every resource with Debian's aapt into R classes and one resource apk for
# Robolectric, then runs Maven with the arguments given: bash build.sh test
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
C=androidx.compose
L=androidx.lifecycle
K=org.jetbrains.kotlinx:kotlinx-coroutines
MAIN="$C.runtime:runtime-android:1.7.6 $C.runtime:runtime-saveable-android:1.7.6
$C.ui:ui-android:1.7.6 $C.ui:ui-graphics-android:1.7.6 $C.ui:ui-text-android:1.7.6
$C.ui:ui-unit-android:1.7.6 $C.ui:ui-geometry-android:1.7.6 $C.ui:ui-util-android:1.7.6
$C.foundation:foundation-android:1.7.6 $C.foundation:foundation-layout-android:1.7.6
$C.animation:animation-android:1.7.6 $C.animation:animation-core-android:1.7.6
$C.material:material-ripple-android:1.7.6 $C.material3:material3-android:1.3.1
androidx.activity:activity:1.9.3 androidx.activity:activity-compose:1.9.3
androidx.core:core:1.13.1 androidx.core:core-ktx:1.13.1 $L:lifecycle-runtime-android:2.8.7
$L:lifecycle-viewmodel-android:2.8.7 $L:lifecycle-runtime-compose-android:2.8.7
$L:lifecycle-viewmodel-savedstate:2.8.7 androidx.savedstate:savedstate:1.2.1
androidx.customview:customview-poolingcontainer:1.0.0 androidx.emoji2:emoji2:1.3.0
androidx.arch.core:core-runtime:2.2.0 androidx.tracing:tracing:1.1.0
com.google.android.gms:play-services-tasks:18.2.0 com.google.android.gms:play-services-basement:18.4.0
androidx.collection:collection-jvm:1.4.4:jar $L:lifecycle-common-jvm:2.8.7:jar
androidx.arch.core:core-common:2.2.0:jar $K-core-jvm:1.8.1:jar $K-android:1.8.1:jar"
TESTS="$C.ui:ui-test-android:1.7.6 $C.ui:ui-test-junit4-android:1.7.6 androidx.test:monitor:1.8.0
androidx.test:core:1.7.0 androidx.test.ext:junit:1.3.0 androidx.test.espresso:espresso-core:3.7.0
androidx.test.espresso:espresso-idling-resource:3.7.0 org.hamcrest:hamcrest-library:1.3:jar
$K-test-jvm:1.8.1:jar"
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/gen
res=() pkgs=()
unpack() { # unpack G:A:V[:jar] into folder $1
  IFS=: read -r g a v t <<< "$2"
  t=${t:-aar} f=~/.m2/repository/${g//.//}/$a/$v/$a-$v.$t
  [ -f "$f" ] || mvn -q dependency:get -Dartifact="$g:$a:$v:$t" -Dtransitive=false
  if [ "$t" = jar ]; then unzip -qo "$f" -x 'META-INF/*.MF' -d "$1"; return; fi
  d=$T/aar/$g.$a && rm -rf "$d" && unzip -qo "$f" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -x 'META-INF/*.MF' -d "$1"
  if [ "$1" = "$T/classes" ] && [ -d "$d/res" ]; then
    res+=(-S "$d/res") pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
}
for x in $MAIN; do unpack $T/classes $x; done
for x in $TESTS; do unpack $T/test-classes $x; done
# aapt 1 takes neither <id name=...> in values nor the attribute android:lStar.
find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/gen -F $T/res.apk
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
echo "android_resource_apk=$T/res.apk" > $T/test-classes/com/android/tools/test_config.properties
mvn "$@"
