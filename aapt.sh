#!/bin/bash
# Unzips the AARs and links all resources into R classes and target/app.ap_.
set -e
T=target
C=node_modules/@capacitor/android/capacitor/src/main
S=(-S src/main/res -S $C/res)
P=com.getcapacitor.android
mkdir -p $T/generated-sources/r
for a in $T/dependency/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $T/classes
  [ ! -d $d/res ] || S+=(-S $d/res)
  grep -rls '<id name=' $d/res | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
  P+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${S[@]}" -A src/main/assets -A $C/assets \
  -J $T/generated-sources/r --extra-packages $P -F $T/app.ap_
rm $T/generated-sources/r/com/evvelia/app/R.java
