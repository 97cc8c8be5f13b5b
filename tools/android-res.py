#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin).

  main: unpack the AARs found on the compile classpath (in classpath order),
        copy their classes into target/classes, pin the ids of the checked-in
        R.java with a generated public.xml, run Debian's aapt (v1) once over
        app + library resources, write one R.java per library package, and
        check that the checked-in R.java matches the resource APK.
  test: copy the classes of test-only AARs (androidx.test:monitor, ...) into
        target/test-classes.

Only the Python standard library and /usr/bin/aapt are used.
"""
import argparse, hashlib, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

# resource folders that need a newer framework than API 29 are left out (v30+)
SKIP_RES_DIR = re.compile(r"-v3\d(\b|-)|-v[4-9]\d(\b|-)")
# android:* attributes newer than API 29 that library resources name, with
# their real ids (android.R.attr in android-all 15); served by a tiny shim
# package given to aapt as a second -I.
SHIM_ATTRS = {"lStar": 0x01010647}
FILE_TYPES = {"anim", "animator", "color", "drawable", "font", "interpolator", "layout",
              "menu", "mipmap", "navigation", "raw", "transition", "xml"}
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "bool": "bool",
              "integer": "integer", "style": "style", "attr": "attr", "plurals": "plurals",
              "array": "array", "string-array": "array", "integer-array": "array",
              "drawable": "drawable", "fraction": "fraction"}


def log(msg):
    print(f"[android-res] {msg}", flush=True)


def aars_on(list_file):
    """AAR paths, in pom order, from `dependency:build-classpath -DincludeTypes=aar`."""
    text = open(list_file).read().strip() if os.path.isfile(list_file) else ""
    return [p for p in text.split(os.pathsep) if p.endswith(".aar")]


def unzip_classes(jar_bytes_or_path, dest):
    """Copy .class files and Kotlin module files out of a classes.jar."""
    with zipfile.ZipFile(jar_bytes_or_path) as z:
        for n in z.namelist():
            if n.endswith(".class") or (n.startswith("META-INF/") and n.endswith(".kotlin_module")):
                if n == "module-info.class" or n.startswith("META-INF/versions/"):
                    continue
                out = os.path.join(dest, n)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                with z.open(n) as src, open(out, "wb") as dst:
                    shutil.copyfileobj(src, dst)


def fix_library_res(res):
    """Rewrite the aapt2-only constructs of AAR resources into what aapt v1 reads."""
    files = [os.path.join(r, f) for r, _, fs in os.walk(res) for f in fs if f.endswith(".xml")]
    texts = {f: open(f, encoding="utf-8").read() for f in files}
    macros = {}
    for f, t in texts.items():
        # <macro name="m">value</macro> (aapt2): remember, drop, and inline @macro/m below
        for name, value in re.findall(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', t, re.S):
            macros[name] = value.strip()
        t = re.sub(r'\s*<macro\s+name="[^"]+"\s*>.*?</macro>', "", t, flags=re.S)
        # <id name="x"/> (aapt2 shorthand) -> <item type="id" name="x"/>
        t = re.sub(r'<id\s+name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', t)
        # <attr name="android:x" format=".."/> inside declare-styleable: aapt v1 refuses the
        # format on framework attributes ("already defined")
        t = re.sub(r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', t)
        t = re.sub(r'<attr\s+name="(android:[^"]+)"\s+format="[^"]*"\s*/>', r'<attr name="\1"/>', t)
        # <dimen name="x">30%</dimen> (aapt2) -> fraction-typed dimen item
        t = re.sub(r'<dimen\s+name="([^"]+)"\s*>\s*([-\d.]+%p?)\s*</dimen>',
                   r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
        texts[f] = t
    for _ in range(5):                      # macros may name other macros
        for f, t in texts.items():
            texts[f] = re.sub(r"@macro/(\w+)", lambda m: macros.get(m.group(1), m.group(0)), t)
    for f, t in texts.items():
        with open(f, "w", encoding="utf-8") as out:
            out.write(t)


FIXES_VERSION = "3"


def unpack_aar(aar, aar_root, classes_dir):
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(aar_root, name)
    stamp = os.path.join(dest, ".unpacked")
    if not os.path.exists(stamp) or open(stamp).read() != FIXES_VERSION:
        shutil.rmtree(dest, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            for n in z.namelist():
                if n.startswith("res/") and SKIP_RES_DIR.search(n.split("/")[1]):
                    continue
                z.extract(n, dest)
        if os.path.isdir(os.path.join(dest, "res")):
            fix_library_res(os.path.join(dest, "res"))
        with open(stamp, "w") as f:
            f.write(FIXES_VERSION)
    jars = [os.path.join(dest, "classes.jar")]
    libs = os.path.join(dest, "libs")
    if os.path.isdir(libs):
        jars += sorted(os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar"))
    for jar in jars:
        if os.path.isfile(jar):
            unzip_classes(jar, classes_dir)
    return dest


def manifest_package(path):
    return ET.parse(path).getroot().get("package")


# ---------------------------------------------------------------- R.java / R.txt
def parse_r_java(path):
    """{(type, field): id} from a hand-written R.java (styleable is skipped)."""
    text = re.sub(r"//[^\n]*|/\*.*?\*/", "", open(path, encoding="utf-8").read(), flags=re.S)
    out, cls, depth = {}, None, 0
    for tok in re.finditer(r"class\s+(\w+)\s*\{|\{|\}|int\s+(\w+)\s*=\s*(0[xX][0-9a-fA-F]+|\d+)\s*;", text):
        if tok.group(1):
            depth += 1
            if depth == 2:
                cls = tok.group(1)
        elif tok.group(0) == "{":
            depth += 1
        elif tok.group(0) == "}":
            depth -= 1
            if depth < 2:
                cls = None
        elif cls and cls != "styleable" and depth == 2:
            out[(cls, tok.group(2))] = int(tok.group(3), 0)
    return out


def parse_r_txt(path):
    """[(kind, type, name, value)] in file order; value is the raw text."""
    rows = []
    for line in open(path, encoding="utf-8"):
        m = re.match(r"(int\[\]|int) (\w+) (\w+) (.*)$", line.strip())
        if m:
            rows.append(m.groups())
    return rows


def write_r_java(pkg, rows, gen_dir):
    by_type = {}
    for kind, typ, name, value in rows:
        by_type.setdefault(typ, []).append((kind, name, value))
    lines = [f"package {pkg};", "", "public final class R {", "  private R() {}"]
    for typ in sorted(by_type):
        lines.append(f"  public static final class {typ} {{")
        lines.append(f"    private {typ}() {{}}")
        for kind, name, value in by_type[typ]:
            if kind == "int[]":
                lines.append(f"    public static final int[] {name} = {value.replace('{', '{ ').replace('}', ' }')};")
            else:
                lines.append(f"    public static final int {name} = {value};")
        lines.append("  }")
    lines.append("}")
    out = os.path.join(gen_dir, *pkg.split("."), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")


# ---------------------------------------------------------------- resource index
def index_resources(res_dirs):
    """{(type, r_field_name): resource_name} of everything the res dirs define."""
    found = {}
    def add(typ, name):
        found.setdefault((typ, re.sub(r"[.\-:]", "_", name)), name)
    for res in res_dirs:
        if not os.path.isdir(res):
            continue
        for d in sorted(os.listdir(res)):
            typ, path = d.split("-")[0], os.path.join(res, d)
            if not os.path.isdir(path):
                continue
            for f in sorted(os.listdir(path)):
                fp = os.path.join(path, f)
                if typ in FILE_TYPES:
                    add(typ, f.split(".")[0])
                if f.endswith(".xml"):
                    try:
                        text = open(fp, encoding="utf-8").read()
                    except UnicodeDecodeError:
                        continue
                    for idname in re.findall(r"@\+id/([\w.]+)", text):
                        add("id", idname)
                    if typ == "values":
                        try:
                            root = ET.fromstring(text)
                        except ET.ParseError:
                            continue
                        for e in root:
                            name = e.get("name")
                            if not name:
                                continue
                            if e.tag == "item":
                                add(e.get("type", ""), name)
                            elif e.tag == "declare-styleable":
                                for a in e.iter("attr"):
                                    if not a.get("name", "").startswith("android:"):
                                        add("attr", a.get("name"))
                            elif e.tag in VALUE_TAGS:
                                add(VALUE_TAGS[e.tag], name)
    return found


def write_public_xml(r_ids, index, values_dir):
    """public.xml pinning every id of the checked-in R.java whose resource exists.

    aapt v1 aborts ("First type is not attr!") unless type id 0x01 is attr or
    empty, so: attr not pinned by R.java -> pin it to 0x01; attr pinned
    elsewhere -> pin every other type too, keeping 0x01 empty."""
    type_of_byte = {}
    for (typ, field), rid in r_ids.items():
        type_of_byte.setdefault((rid >> 16) & 0xff, set()).add(typ)
    for tb, types in type_of_byte.items():
        if len(types) > 1:
            sys.exit(f"R.java: types {sorted(types)} share type id 0x{tb:02x}")
    byte_of_type = {next(iter(ts)): tb for tb, ts in type_of_byte.items()}
    seen = {}
    for key, rid in r_ids.items():
        if rid in seen:
            sys.exit(f"R.java: {key} and {seen[rid]} both use 0x{rid:08x}")
        seen[rid] = key
    if type_of_byte.get(1, {"attr"}) != {"attr"}:
        sys.exit(f"R.java: aapt v1 needs type id 0x01 for attr (or unused), "
                 f"R.java gives it to {sorted(type_of_byte[1])}: renumber that type")
    # every id named anywhere is declared up front: aapt v1 rejects forward @id/x refs
    ids = sorted({n for (t, _), n in index.items() if t == "id"} |
                 {f for (t, f) in r_ids if t == "id" and (t, f) not in index})
    ids = [f'  <item type="id" name="{n}"/>' for n in ids]
    publics, missing = [], []
    for (typ, field), rid in sorted(r_ids.items(), key=lambda kv: kv[1]):
        name = index.get((typ, field))
        if typ == "id":
            name = name or field
        if name is None:
            missing.append(f"{typ}/{field}")
            continue
        publics.append(f'  <public type="{typ}" name="{name}" id="0x{rid:08x}"/>')
    # one resource of each type R.java leaves open, to fix that type's id as well
    attr_byte = byte_of_type.get("attr")
    if attr_byte is None:          # attr -> 0x01; aapt fills the other free type ids itself
        extra, free = ["attr"], iter([1])
    elif attr_byte == 1:
        extra, free = [], iter([])
    else:                          # keep 0x01 empty: every type gets a pinned type id
        extra = sorted({t for t, _ in index} - set(byte_of_type))
        free = (b for b in range(2, 0x100) if b not in type_of_byte)
    for typ in extra:
        names = [n for (t, _), n in index.items() if t == typ]
        if not names:
            continue
        name = min(names)
        publics.append(f'  <public type="{typ}" name="{name}" id="0x7f{next(free):02x}0000"/>')
    os.makedirs(values_dir, exist_ok=True)
    with open(os.path.join(values_dir, "zz_r_java_ids.xml"), "w") as f:
        f.write("<resources>\n" + "\n".join(ids) + "\n</resources>\n")
    with open(os.path.join(values_dir, "zz_r_java_public.xml"), "w") as f:
        f.write("<resources>\n" + "\n".join(publics) + "\n</resources>\n")
    if missing:
        log(f"WARNING: {len(missing)} R.java entries have no resource, not pinned: {', '.join(missing[:20])}"
            + (" ..." if len(missing) > 20 else ""))
    return len(publics)


# ---------------------------------------------------------------- aapt
def run(cmd):
    p = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    noise = ("entry count inconsistent", "is beyond type entryCount")   # from the shim: harmless
    out = "\n".join(l for l in p.stdout.splitlines() if not any(n in l for n in noise))
    if out.strip():
        print(out)
    if p.returncode:
        sys.exit(f"command failed ({p.returncode}): {' '.join(cmd)}")


def framework_shim(work, aapt):
    """A package named 'android' (aapt -x gives it id 0x01) holding only SHIM_ATTRS."""
    shim = os.path.join(work, "framework-shim")
    apk = os.path.join(shim, "shim.apk")
    if os.path.exists(apk):
        return apk
    os.makedirs(os.path.join(shim, "res", "values"), exist_ok=True)
    with open(os.path.join(shim, "AndroidManifest.xml"), "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    with open(os.path.join(shim, "res", "values", "attrs.xml"), "w") as f:
        f.write("<resources>\n" + "".join(
            f'  <attr name="{n}" format="float"/>\n  <public type="attr" name="{n}" id="0x{i:08x}"/>\n'
            for n, i in SHIM_ATTRS.items()) + "</resources>\n")
    run([aapt, "package", "-f", "-x", "-M", os.path.join(shim, "AndroidManifest.xml"),
         "-S", os.path.join(shim, "res"), "-F", apk])
    return apk


def fingerprint(paths, extra):
    h = hashlib.sha256("\n".join(extra).encode())
    for p in paths:
        for root, dirs, files in os.walk(p) if os.path.isdir(p) else [(os.path.dirname(p), [], [os.path.basename(p)])]:
            dirs.sort()
            for f in sorted(files):
                fp = os.path.join(root, f)
                if os.path.exists(fp):
                    st = os.stat(fp)
                    h.update(f"{fp}:{st.st_size}:{st.st_mtime_ns}\n".encode())
    return h.hexdigest()


def main_step(a):
    aars = aars_on(a.aars)
    lib_dirs = [unpack_aar(p, a.aar_dir, a.classes_dir) for p in aars]
    log(f"{len(aars)} AARs unpacked, classes copied to {a.classes_dir}")

    if not a.r_java:   # every checked-in R.java under the Java sources is an app R class
        a.r_java = sorted(os.path.join(r, f) for r, _, fs in os.walk(a.java_src) for f in fs if f == "R.java")

    stamp_file = os.path.join(a.work, "inputs.sha256")
    fp = fingerprint([a.manifest, a.res, a.assets, os.path.abspath(__file__)] + a.r_java,
                     aars + [a.framework, a.gen])
    if (os.path.exists(stamp_file) and open(stamp_file).read() == fp and os.path.exists(a.apk)
            and os.path.isdir(a.gen)):
        log("resources up to date")
        return

    # app res staged with the generated id pins
    app_res = os.path.join(a.work, "res")
    shutil.rmtree(app_res, ignore_errors=True)
    if os.path.isdir(a.res):
        shutil.copytree(a.res, app_res)
        fix_library_res(app_res)
    lib_res = [os.path.join(d, "res") for d in lib_dirs if os.path.isdir(os.path.join(d, "res"))]
    own_pkgs = {re.search(r"^\s*package\s+([\w.]+)", open(p, encoding="utf-8").read(), re.M).group(1)
                for p in a.r_java}
    r_ids = {}
    for path in a.r_java:
        for key, rid in parse_r_java(path).items():
            if r_ids.setdefault(key, rid) != rid:
                sys.exit(f"{path}: {key[0]}.{key[1]} = 0x{rid:08x}, another R.java says 0x{r_ids[key]:08x}")
    pinned = write_public_xml(r_ids, index_resources([app_res] + lib_res), os.path.join(app_res, "values"))
    log(f"{pinned} ids pinned with public.xml ({len(r_ids)} entries in {len(a.r_java)} R.java)")

    # one aapt run over app + libraries; R.java comes out of R.txt below
    tmp_gen = os.path.join(a.work, "aapt-gen")
    shutil.rmtree(tmp_gen, ignore_errors=True)
    os.makedirs(tmp_gen)
    cmd = [a.aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", a.manifest, "-I", a.framework, "-I", framework_shim(a.work, a.aapt),
           "-S", app_res]
    for r in lib_res:
        cmd += ["-S", r]
    if os.path.isdir(a.assets):
        cmd += ["-A", a.assets]
    cmd += ["-J", tmp_gen, "--output-text-symbols", a.work, "-F", a.apk]
    log("aapt package ... (" + str(len(lib_res)) + " library res dirs)")
    os.makedirs(os.path.dirname(a.apk), exist_ok=True)
    run(cmd)

    merged = {(t, n): (k, v) for k, t, n, v in parse_r_txt(os.path.join(a.work, "R.txt"))}

    # R.java for each library package: that library's own symbols (its R.txt), merged ids.
    # Symbols its R.txt has but the merged table lacks (resources in skipped v30+
    # folders, or of older versions of its dependencies) get 0 / {} placeholders.
    shutil.rmtree(a.gen, ignore_errors=True)
    per_pkg, absent = {}, []
    for d in lib_dirs:
        rtxt, man = os.path.join(d, "R.txt"), os.path.join(d, "AndroidManifest.xml")
        if not os.path.isfile(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        pkg = manifest_package(man) if os.path.isfile(man) else None
        if not pkg:
            log(f"WARNING: {d}: R.txt but no manifest package, no R class written")
            continue
        if pkg in own_pkgs:
            continue
        rows = per_pkg.setdefault(pkg, {})
        for k, t, n, _ in parse_r_txt(rtxt):
            if (t, n) in merged:
                rows[(t, n)] = merged[(t, n)] + (t, n)
            else:
                absent.append(f"{pkg} {t}/{n}")
                if t != "styleable" or k == "int[]":
                    rows.setdefault((t, n), (k, "{}" if k == "int[]" else "0", t, n))
    for pkg, rows in per_pkg.items():
        write_r_java(pkg, [(k, t, n, v) for k, v, t, n in rows.values()], a.gen)
    done = per_pkg
    with open(os.path.join(a.work, "absent-symbols.txt"), "w") as f:
        f.write("\n".join(absent) + "\n")
    log(f"R.java written for {len(done)} library packages into {a.gen}"
        + (f"; {len(absent)} library symbols absent from the merged table (placeholders),"
           f" see {a.work}/absent-symbols.txt" if absent else ""))

    # the checked-in R.java must agree with the resource APK
    bad = [f"{t}.{n}: R.java 0x{i:08x}, apk {merged[(t, n)][1]}" for (t, n), i in r_ids.items()
           if (t, n) in merged and int(merged[(t, n)][1], 0) != i]
    if bad:
        sys.exit("checked-in R.java disagrees with the resource APK:\n  " + "\n  ".join(bad))
    with open(stamp_file, "w") as f:
        f.write(fp)


def test_step(a):
    main_names = set(os.listdir(a.aar_dir)) if os.path.isdir(a.aar_dir) else set()
    n = 0
    for p in aars_on(a.aars):
        name = os.path.basename(p)[:-4]
        if name in main_names:
            continue
        unpack_aar(p, a.aar_dir + "-test", a.classes_dir)
        n += 1
    log(f"{n} test-only AARs: classes copied to {a.classes_dir}")


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("step", choices=["main", "test"])
    ap.add_argument("--aars", required=True, help="file written by dependency:build-classpath")
    ap.add_argument("--classes-dir", required=True)
    ap.add_argument("--aar-dir", default="target/aar")
    ap.add_argument("--work", default="target/android")
    ap.add_argument("--manifest", default="src/main/AndroidManifest.xml")
    ap.add_argument("--res", default="src/main/res")
    ap.add_argument("--assets", default="src/main/assets")
    ap.add_argument("--r-java", action="append", default=[],
                    help="checked-in R.java (repeatable); default: every R.java under --java-src")
    ap.add_argument("--java-src", default="src/main/java")
    ap.add_argument("--gen", default="target/generated-sources/aapt")
    ap.add_argument("--apk", default="target/android/resources.ap_")
    ap.add_argument("--aapt", default="aapt")
    ap.add_argument("--framework", default="/usr/share/android-framework-res/framework-res.apk")
    args = ap.parse_args()
    (main_step if args.step == "main" else test_step)(args)
