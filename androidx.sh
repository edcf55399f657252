#!/bin/bash
# Run by the build: fetches androidx.txt's libraries without their dependencies into target/classes,
# then packs the manifest, res and assets with their res into target/app.ap_ and makes their R classes.
set -e
T=target/androidx C=target/classes
mkdir -p $T $C
if [ ! -f $T/ok ]; then
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version>
<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>
<configuration><outputDirectory>lib</outputDirectory><artifactItems>'
    while IFS=: read g a v t; do
      echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type></artifactItem>"
    done < androidx.txt
    echo '</artifactItems></configuration></plugin></plugins></build></project>'; } > $T/pom.xml
  mvn -q -f $T/pom.xml dependency:copy
  for f in $T/lib/*; do
    d=${f%.aar}
    [ $d = $f ] && unzip -qo $f -d $C || { unzip -qo $f -d $d; unzip -qo $d/classes.jar -d $C; }
  done
  # aapt 1 reads neither <id name=…/> nor the android:lStar that its framework lacks.
  find $T/lib -path '*/res/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/;s#</id>#</item>#;/android:lStar/d' {} +
  touch $T/ok
fi
res=() pkgs=()
for d in $T/lib/*/; do
  [ -d $d/res ] && res+=(-S $d/res)
  [ -s $d/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
rm -rf $T/r && mkdir $T/r
extra=${pkgs[*]:1}
aapt package -f --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_ \
  -J $T/r -m --custom-package ${pkgs[0]} --extra-packages ${extra// /:}
javac -nowarn -d $C $(find $T/r -name '*.java')
