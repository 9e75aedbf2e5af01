#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (see pom.xml). Turns the AARs that Maven resolved
# into something javac/kotlinc/Robolectric can use:
#   1. explode every AAR (listed by dependency:build-classpath) under target/android/aars/
#   2. copy the classes of main-scope AARs into target/classes (so they are on the Kotlin, javac
#      and Surefire class paths) and of test-only AARs into target/test-classes
#   3. make aapt1's input acceptable (AARs are built for aapt2) and run aapt over the project's
#      res/ plus every AAR's res/, writing R.java for the project package and every AAR package,
#      and the binary resource apk that Robolectric loads (android_resource_apk).
# Needs: bash, sed, grep, unzip (else the JDK's `jar`, slower), Debian's aapt and android-framework-res.
set -euo pipefail

BASEDIR=${1:?basedir}
BUILD=${2:?build directory}
PKG=${3:?android package}
ANDROID_ALL_JAR=${4:-}   # optional: Robolectric's android-all jar, for the framework stub below
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

A="$BUILD/android"
MAIN_LIST="$A/aars-main.txt"   # runtime-scope class path, written by dependency:build-classpath
ALL_LIST="$A/aars-all.txt"     # test-scope class path (main + test)
EXPLODED="$A/aars"
GEN="$BUILD/generated-sources/r"
APK="$A/resources.ap_"
CLASSES="$BUILD/classes"
TEST_CLASSES="$BUILD/test-classes"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }
JAR=jar; [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/jar" ] && JAR="$JAVA_HOME/bin/jar"
# extract ZIP $1 into the current directory: unzip is ~20x faster than starting a JVM for `jar xf`
if command -v unzip >/dev/null; then unzip_here() { unzip -qo "$1"; }; else unzip_here() { "$JAR" xf "$1"; }; fi

JAVAP=javap; [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/javap" ] && JAVAP="$JAVA_HOME/bin/javap"
[ -x "$JAVAP" ] || command -v "$JAVAP" >/dev/null || JAVAP="$(dirname "$(readlink -f "$(command -v java)")")/javap"

# framework-res.apk is API 29; newer AndroidX res names newer framework resources (android:lStar,
# API 31). aapt 10 cannot parse android-all's API 35 resources.arsc, but android-all's android.R
# classes hold every public framework id: build a stub package "android" holding just the
# missing ones, at their real ids, and give it to aapt as a second -I. Only ids end up in our apk;
# at run time Robolectric's own SDK 35 framework resources answer them.
make_framework_stub() { # $1 android-all jar, $2 output apk
  local w="$A/framework-stub" classes
  rm -rf "$w"; mkdir -p "$w/res/values"
  classes=$( (unzip -Z1 "$1" 2>/dev/null || "$JAR" tf "$1") \
    | grep -E '^android/R\$[a-z]+\.class$' | grep -v styleable | sed 's/\.class$//; s#/#.#g')
  # shellcheck disable=SC2086
  "$JAVAP" -constants -cp "$1" $classes > "$w/r.txt"
  "$AAPT" dump resources "$FRAMEWORK_RES" 2>/dev/null \
    | sed -nE 's/.*spec resource 0x[0-9a-f]+ android:([a-z]+)\/([^:]+):.*/\1 \2/p' > "$w/have.txt"
  awk -v pub="$w/res/values/public.xml" -v decl="$w/res/values/stub.xml" '
    BEGIN { print "<resources>" > pub; print "<resources>" > decl }
    FNR == NR { have[$1 " " $2] = 1; next }
    $1 == "public" && $3 == "class" { t = $4; sub(/.*\$/, "", t); next }
    $4 == "int" && $6 == "=" {
      n = $5; v = $7; sub(/;/, "", v)
      if (t == "style") gsub(/_/, ".", n)      # R field names have _ for the . in style names
      if ((t " " n) in have) next
      if (t == "attr") d = "<attr name=\"" n "\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>"
      else if (t == "id") d = "<item type=\"id\" name=\"" n "\"/>"
      else if (t == "style") d = "<style name=\"" n "\" parent=\"\"/>"
      else if (t == "color" || t == "drawable") d = "<" t " name=\"" n "\">#00000000</" t ">"
      else if (t == "dimen") d = "<dimen name=\"" n "\">0dp</dimen>"
      else if (t == "string") d = "<string name=\"" n "\">x</string>"
      else if (t == "integer") d = "<integer name=\"" n "\">0</integer>"
      else if (t == "bool") d = "<bool name=\"" n "\">false</bool>"
      else if (t == "fraction") d = "<fraction name=\"" n "\">0%</fraction>"
      else if (t == "array") d = "<array name=\"" n "\"/>"
      else next                                # file-based types (layout, anim, ...): not needed
      print "  " d > decl
      printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, n, v > pub
    }
    END { print "</resources>" > pub; print "</resources>" > decl }' "$w/have.txt" "$w/r.txt"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$w/AndroidManifest.xml"
  "$AAPT" package -f -x -M "$w/AndroidManifest.xml" -S "$w/res" -F "$2"
}

aars_of() { tr ':' '\n' < "$1" | grep '\.aar$' || true; }
mapfile -t MAIN_AARS < <(aars_of "$MAIN_LIST")
mapfile -t ALL_AARS < <(aars_of "$ALL_LIST")

rm -rf "$EXPLODED" "$GEN"
mkdir -p "$EXPLODED" "$GEN" "$CLASSES" "$TEST_CLASSES"

# Directory for an AAR .../<group path>/<artifactId>/<version>/<artifactId>-<version>.aar:
# last group segment + file name, e.g. appcompat.appcompat-1.3.1, arch.core-runtime-2.2.0
dir_of() { local g=${1%/*/*/*}; echo "$EXPLODED/${g##*/}.$(basename "$1" .aar)"; }

unpack_classes() { # $1 exploded AAR dir, $2 destination class directory
  local j m stage="$1/.classes"
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    rm -rf "$stage"; mkdir -p "$stage"
    (cd "$stage" && unzip_here "$j")
    rm -f "$stage/module-info.class"   # would turn the class directory into a named module
    # Kotlin finds top-level functions through META-INF/*.kotlin_module; give each a unique name
    # so that two AARs with the same module name do not overwrite each other in one directory.
    for m in "$stage"/META-INF/*.kotlin_module; do
      [ -f "$m" ] && mv "$m" "$stage/META-INF/$(basename "$1")_$(basename "$m")"
    done
    rm -f "$stage/META-INF/MANIFEST.MF"
    cp -a "$stage/." "$2/"
    rm -rf "$stage"
  done
}

is_main() { local m; for m in "${MAIN_AARS[@]}"; do [ "$m" = "$1" ] && return 0; done; return 1; }

S_ARGS=()      # -S for every AAR res dir, in Maven class path order (nearest first)
PACKAGES=()    # AAR packages that get an R class
for aar in "${ALL_AARS[@]}"; do
  d=$(dir_of "$aar"); mkdir -p "$d"
  (cd "$d" && unzip_here "$aar")
  if ! is_main "$aar"; then
    unpack_classes "$d" "$TEST_CLASSES"   # e.g. androidx.test:monitor brought by Robolectric
    continue
  fi
  unpack_classes "$d" "$CLASSES"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    S_ARGS+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && [ "$p" != "$PKG" ] && PACKAGES+=("$p")
  fi
done

# aapt1 rejects some things that aapt2 (which built these AARs) accepts:
#  - <id name="x"/> in values (lifecycle, savedstate): use <item type="id" name="x"/>
#  - <attr name="android:foo" format="..."/> inside declare-styleable (constraintlayout 2)
#  - <dimen name="x">30%</dimen> (material 1.6): aapt1 wants <item type="dimen" format="fraction">
#  - @id/x used in a layout before the @+id/x that declares it (material 1.4 layouts)
RES_DIRS=("$EXPLODED"/*/res)
if [ -e "${RES_DIRS[0]}" ]; then
  { grep -rlZE --include='*.xml' -e '<id name=' -e '<attr name="android:[^"]*" format=' -e '<dimen name="[^"]*">[0-9.]+%' \
         -e '<attr format="[^"]*" name="android:' "${RES_DIRS[@]}" || true; } \
    | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
  { grep -rlZ --include='*.xml' --exclude-dir='values*' '"@id/' "${RES_DIRS[@]}" || true; } \
    | xargs -0 -r sed -i -E 's#"@id/#"@+id/#g'
fi

STUB=()
if [ -n "$ANDROID_ALL_JAR" ]; then
  [ -f "$ANDROID_ALL_JAR" ] || { echo "android-all jar not found: $ANDROID_ALL_JAR" >&2; exit 1; }
  make_framework_stub "$ANDROID_ALL_JAR" "$A/framework-stub.apk"
  STUB=(-I "$A/framework-stub.apk")
fi

# The app that Robolectric runs is the example host app with this library merged in, as a host
# app's build does: its manifest gets the library's permissions and <application> children, and
# its res/ overrides the library's. R is made for the library (com.norbemex.sdk shares it).
MANIFEST="$A/AndroidManifest.xml"; EX_RES=(); MAIN_RES=()
cp "$BASEDIR/src/main/AndroidManifest.xml" "$MANIFEST"
[ -d "$BASEDIR/src/main/res" ] && MAIN_RES=(-S "$BASEDIR/src/main/res")
if [ -f "$BASEDIR/example/AndroidManifest.xml" ]; then
  awk -v lib="$BASEDIR/src/main/AndroidManifest.xml" -v pkg="$(grep -o 'package="[^"]*"' "$BASEDIR/example/AndroidManifest.xml" | head -1 | cut -d'"' -f2)" '
    BEGIN { while ((getline l < lib) > 0) {
              if (l ~ /<\/application>/) inapp = 0
              if (inapp) app = app l "\n"; else if (l ~ /<uses-permission/) perm = perm l "\n"
              if (l ~ /<application/ && l !~ /\/>/) inapp = 1 } }
    /<application/ { printf "%s", perm }
    /<\/application>/ { gsub(/\$\{applicationId\}/, pkg, app); printf "%s", app }
    { print }' "$BASEDIR/example/AndroidManifest.xml" > "$MANIFEST"
  PACKAGES+=("$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)")
  [ -d "$BASEDIR/example/res" ] && EX_RES=(-S "$BASEDIR/example/res")
fi
PACKAGES+=(com.norbemex.sdk)
EXTRA=$(printf '%s\n' "${PACKAGES[@]}" | sort -u | paste -sd: -)
ASSETS=(); [ -d "$BASEDIR/src/main/assets" ] && ASSETS=(-A "$BASEDIR/src/main/assets")

set -x
"$AAPT" package -f -m --auto-add-overlay --non-constant-id \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" "${STUB[@]}" \
  "${EX_RES[@]}" "${MAIN_RES[@]}" "${S_ARGS[@]}" "${ASSETS[@]}" \
  --custom-package "$PKG" --extra-packages "$EXTRA" \
  -J "$GEN" -F "$APK" 2> "$A/aapt.log" || { grep -v '^ResourceType W' "$A/aapt.log" >&2; exit 1; }
{ set +x; } 2>/dev/null
# aapt warns for every lookup that crosses the two "android" packages: keep only other messages
grep -v '^ResourceType W' "$A/aapt.log" >&2 || true
