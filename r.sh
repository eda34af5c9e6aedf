set -e
command -v aapt >/dev/null || { apt-get -qq update; apt-get -qq install -y aapt android-framework-res unzip >/dev/null; }
cd target
mkdir -p r classes/com/android/tools
for a in dependency/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  ls $d/res/* >/dev/null 2>&1 || continue
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  # support-compat 28 res = androidx core res; aapt 1 rejects enum attrs defined twice
  case $d in *support-compat*) ;; *) S="$S -S $d/res";; esac
done
aapt package -f -m --auto-add-overlay -M ../AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $S --extra-packages ${P#:} -J r -F r.apk
javac -d classes $(find r -name R.java)
echo android_resource_apk=target/r.apk > classes/com/android/tools/test_config.properties
