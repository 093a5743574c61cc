set -e
cd target; rm -rf x r; mkdir -p x r classes
S=; P=
for f in $(sed -n 's/^[^=]*aar=//p' a); do
  n=x/$(basename $f .aar); unzip -qo $f -d $n
  [ -f $n/classes.jar ] && unzip -qo $n/classes.jar -d classes
  if [ -d $n/res ]; then
    find $n/res -name 'values*.xml' -exec sed -i "s/<id name=/<item type='id' name=/" {} +
    S="$S -S $n/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $n/AndroidManifest.xml)"
  fi
done
aapt p -fm --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J r -F r.ap_
javac -nowarn -d classes $(find r -name '*.java')
