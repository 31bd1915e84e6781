#!/usr/bin/env python3
"""Android build steps Maven cannot do, run by maven-antrun-plugin in generate-sources:
  python3 tools/android-prep.py BASEDIR BUILDDIR

1. unpacks each AAR that maven-dependency-plugin copied to BUILDDIR/aar-files/{main,test}/
   into BUILDDIR/aar/{main,test}/<name>/ and extracts its classes.jar (+ libs/*.jar) into
   BUILDDIR/classes (main) or BUILDDIR/test-classes (test), where javac/kotlinc/surefire see them;
2. packages BASEDIR/src/main/res + every AAR's res/ with Debian's aapt (aapt 1) against
   framework-res.apk into BUILDDIR/resources.ap_ (Robolectric's android_resource_apk);
   ids listed in the committed BASEDIR/src/main/java/<app package>/R.java are kept through a
   generated values/public.xml, and checked afterwards;
3. writes R.java for each AAR package to BUILDDIR/generated-sources/aapt (library code needs
   androidx.core.R, androidx.compose.ui.R, ... at run time); packages that have a committed R.java
   (the app's, androidx.fragment) are left to the committed file.
"""
import os, re, shutil, subprocess, sys, zipfile

base, out = sys.argv[1], sys.argv[2]
framework = os.environ.get("AAPT_FRAMEWORK", "/usr/share/android-framework-res/framework-res.apk")
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
src_java = os.path.join(base, "src/main/java")
if not shutil.which("aapt") or not os.path.exists(framework):
    sys.exit("android-prep: needs Debian's aapt and framework-res.apk: apt-get install -y aapt android-framework-res")

def pkg_of(manifest_path):
    m = re.search(r'<manifest[^>]*?\spackage="([^"]+)"', open(manifest_path, encoding="utf-8").read(), re.S)
    return m.group(1) if m else None

def committed_r(pkg):
    return os.path.join(src_java, *pkg.split("."), "R.java")

app_pkg = pkg_of(manifest)

# 1. unpack AARs
aar_dirs = []
for scope, classes in (("main", os.path.join(out, "classes")), ("test", os.path.join(out, "test-classes"))):
    src = os.path.join(out, "aar-files", scope)
    if not os.path.isdir(src): continue
    os.makedirs(classes, exist_ok=True)
    for f in sorted(os.listdir(src)):
        if not f.endswith(".aar"): continue
        d = os.path.join(out, "aar", scope, f[:-4])
        shutil.rmtree(d, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(src, f)) as z:
            z.extractall(d)
        for j in ["classes.jar"] + sorted("libs/" + x for x in (os.listdir(os.path.join(d, "libs")) if os.path.isdir(os.path.join(d, "libs")) else []) if x.endswith(".jar")):
            jp = os.path.join(d, j)
            if not os.path.exists(jp): continue
            with zipfile.ZipFile(jp) as z:
                for n in z.namelist():
                    if n.endswith("/") or n == "META-INF/MANIFEST.MF" or n.startswith("META-INF/versions/9/module-info"): continue
                    z.extract(n, classes)
        aar_dirs.append(d)

# 2. resources
work, gen = os.path.join(out, "aapt"), os.path.join(out, "generated-sources", "aapt")
shutil.rmtree(work, ignore_errors=True); shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
shutil.copytree(os.path.join(base, "src/main/res"), os.path.join(work, "res"))
_fw_attrs = None
def framework_attrs():
    global _fw_attrs
    if _fw_attrs is None:
        d = subprocess.run(["aapt", "dump", "resources", framework], capture_output=True, text=True).stdout
        _fw_attrs = set(re.findall(r"spec resource 0x0101\w+ android:attr/(\w+)", d))
    return _fw_attrs

stripped = set()
def aapt1_copy(src, dst):
    """AAR res/ are written for aapt2 and a newer android.jar; aapt 1 + framework-res.apk (API 29)
    reject <id name=".."/> and android: attributes newer than API 29 (e.g. android:lStar).
    Rewrite the former, drop the latter (their R.styleable *_android_<attr> fields will be missing)."""
    shutil.copytree(src, dst)
    known = framework_attrs()
    def unknown(m):
        if m.group(1) in known: return m.group(0)
        stripped.add(m.group(1)); return ""
    for root, _, files in os.walk(dst):
        for fn in files:
            if not fn.endswith(".xml"): continue
            fp = os.path.join(root, fn)
            x = open(fp, encoding="utf-8").read()
            y = re.sub(r'<id(\s+name="[^"]+")\s*/>', r'<item type="id"\1/>', x)
            y = re.sub(r'<attr\s+name="android:(\w+)"\s*/>', unknown, y)
            y = re.sub(r'<item\s+name="android:(\w+)"[^>]*>[^<]*</item>', unknown, y)
            y = re.sub(r'\sandroid:(\w+)="[^"]*"', unknown, y)
            if y != x: open(fp, "w", encoding="utf-8").write(y)
    return dst

s_args, extra = [], []
for d in aar_dirs:
    mf = os.path.join(d, "AndroidManifest.xml")
    p = pkg_of(mf) if os.path.exists(mf) else None
    if not p or p == app_pkg or p in extra: continue
    if os.path.exists(committed_r(p)): continue     # e.g. androidx.fragment: committed R wins
    extra.append(p)
    r = os.path.join(d, "res")
    if os.path.isdir(r) and os.listdir(r):
        s_args += ["-S", aapt1_copy(r, os.path.join(work, "aar-res", os.path.basename(d)))]

def aapt(jdir, *more):
    os.makedirs(jdir, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-S", os.path.join(work, "res"), *s_args, "-I", framework,
           "-J", jdir, "--output-text-symbols", jdir, *more]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit("android-prep: aapt failed")

def read_rtxt(path):
    syms = {}
    for line in open(path):
        f = line.split()
        if len(f) >= 4 and f[0] == "int": syms[(f[1], f[2])] = int(f[3], 16)
    return syms

pinned = []
app_r = committed_r(app_pkg)
if os.path.exists(app_r):
    aapt(os.path.join(work, "pass1"))
    defined = read_rtxt(os.path.join(work, "pass1", "R.txt"))
    cur = None
    for line in open(app_r, encoding="utf-8"):
        m = re.search(r'class (\w+)\s*\{', line)
        if m: cur = m.group(1); continue
        m = re.search(r'static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+)\s*;', line)
        if m and cur != "styleable" and (cur, m.group(1)) in defined:
            pinned.append((cur, m.group(1), int(m.group(2), 16)))
    # R/R.txt field names have '_' where resource names may have '.' (styles: Theme.ClusterTune);
    # public.xml needs the real name, so map back through the names declared in values*/ files
    real = {}
    for root, _, files in os.walk(os.path.join(work, "res")):
        for fn in files:
            if fn.endswith(".xml"):
                for n in re.findall(r'<(?:style|item|string|color|dimen|bool|integer|array|string-array|integer-array|plurals|attr|declare-styleable)\s[^>]*?name="([^"]+)"', open(os.path.join(root, fn), encoding="utf-8").read()):
                    real.setdefault(re.sub(r"[.:-]", "_", n), n)
    with open(os.path.join(work, "res", "values", "public.xml"), "w") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for t, n, i in pinned:
            f.write(f'    <public type="{t}" name="{real.get(n, n)}" id="0x{i:08x}" />\n')
        f.write('</resources>\n')

assets = os.path.join(base, "src/main/assets")
aapt(gen, "-F", os.path.join(out, "resources.ap_"), *(["-A", assets] if os.path.isdir(assets) else []), *(["--extra-packages", ":".join(extra)] if extra else []))
got = read_rtxt(os.path.join(gen, "R.txt"))
bad = [(t, n, hex(i), hex(got.get((t, n), 0))) for t, n, i in pinned if got.get((t, n)) != i]
if bad:
    sys.exit(f"android-prep: aapt ids differ from committed R.java: {bad[:10]}")
gen_app_r = os.path.join(gen, *app_pkg.split("."), "R.java")
if os.path.exists(app_r) and os.path.exists(gen_app_r):
    os.remove(gen_app_r)                            # compile the committed one
print(f"android-prep: {len(aar_dirs)} AARs unpacked, {len(s_args)//2} AAR res dirs packaged into "
      f"{out}/resources.ap_, {len(pinned)} ids pinned to committed R.java, R classes for {len(extra)} packages; "
      f"android: attrs unknown to {os.path.basename(framework)} dropped from AAR res: {sorted(stripped)}")
