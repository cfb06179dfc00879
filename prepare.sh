# Fetches the Android libraries of android-deps.txt, unpacks their classes into target/classes and makes the
# R classes and the resource APK (target/app.ap_) with Debian's aapt; writes Robolectric's test_config.
set -e
T=$PWD/target
mkdir -p $T/libs $T/classes $T/gen $T/test-classes/com/android/tools
if [ ! -f $T/libs/done ] || [ android-deps.txt -nt $T/libs/done ]; then
  mkdir -p $T/deps
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
    sed -E 's#([^:]*):([^:]*):([^:]*):(.*)#<dependency><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>\4</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>#' android-deps.txt
    echo '</dependencies></project>'; } > $T/deps/pom.xml
  mvn -q -B -f $T/deps/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=$T/libs
  rm -rf $T/aar && mkdir $T/aar
  for f in $T/libs/*.jar; do unzip -qo $f -d $T/classes; done
  for f in $T/libs/*.aar; do
    d=$T/aar/$(basename $f .aar); unzip -qo $f -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  done
  find $T/aar -path '*/res/values*/*.xml' -exec sed -i -E -e 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g' \
    -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
  touch $T/libs/done
fi
S="-S src/main/res"; P=br.com.obvetix
for d in $T/aar/*; do
  [ -d $d/res ] && S="$S -S $d/res"
  [ -s $d/R.txt ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  $S --extra-packages $P -J $T/gen -F $T/app.ap_
javac -nowarn --release 8 -d $T/classes $(find $T/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $PWD/src/main/AndroidManifest.xml $T/app.ap_ > $T/test-classes/com/android/tools/test_config.properties
