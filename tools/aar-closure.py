#!/usr/bin/env python3
"""Flatten the dependency closure of Android (AAR) libraries the way Gradle would
(highest requested version wins, packaging read from each POM) and print Maven
<dependency> entries with <type>aar</type> where needed and transitivity cut off.

Usage: tools/aar-closure.py g:a:v [g:a:v ...] [--pin g:a:v ...] > deps.xml
POMs are fetched into ~/.m2 with `mvn dependency:get` (one call per missing POM).
Why: Google's POMs leave out <type>aar</type> and pin sibling modules with [x]
ranges, so plain Maven transitivity fails or picks .jar files that don't exist.
Output order: each library before the ones it depends on (= aapt -S priority).
"""
import os, re, subprocess, sys, xml.etree.ElementTree as ET

M2 = os.path.expanduser("~/.m2/repository")
NS = "{http://maven.apache.org/POM/4.0.0}"
# declared in the pom itself with one version each (kotlin-stdlib, coroutines, serialization)
SKIP_GROUPS = ("org.jetbrains.kotlin", "org.jetbrains.kotlinx")

def vkey(v):
    parts = re.split(r"[.\-]", v)
    out = []
    for p in parts:
        if p.isdigit():
            out.append((2, int(p), ""))
        else:
            q = {"alpha": 0, "beta": 1, "rc": 2}.get(re.sub(r"\d+", "", p.lower()), 1)
            n = int(re.sub(r"\D", "", p) or 0)
            out.append((q - 3, n, p))   # qualifiers sort below release numbers
    return out

def pom_path(g, a, v):
    return os.path.join(M2, g.replace(".", "/"), a, v, f"{a}-{v}.pom")

def fetch_pom(g, a, v):
    p = pom_path(g, a, v)
    if not os.path.exists(p):
        subprocess.run(["mvn", "-q", "-B", "dependency:get", f"-Dartifact={g}:{a}:{v}:pom",
                        "-Dtransitive=false"], check=True, stdout=sys.stderr)
    return ET.parse(p).getroot()

def text(e, tag, default=None):
    x = e.find(NS + tag)
    return x.text.strip() if x is not None and x.text else default

cache = {}
def info(g, a, v):
    if (g, a, v) in cache:
        return cache[(g, a, v)]
    r = fetch_pom(g, a, v)
    packaging = text(r, "packaging", "jar")
    deps = []
    ds = r.find(NS + "dependencies")
    for d in (ds if ds is not None else []):
        scope = text(d, "scope", "compile")
        if scope not in ("compile", "runtime") or text(d, "optional") == "true":
            continue
        dv = text(d, "version")
        if not dv:
            continue
        dv = dv.strip("[]()").split(",")[0]
        deps.append((text(d, "groupId"), text(d, "artifactId"), dv))
    cache[(g, a, v)] = (packaging, deps)
    return cache[(g, a, v)]

def main(argv):
    roots, pins = [], {}
    it = iter(argv)
    for x in it:
        if x == "--pin":
            g, a, v = next(it).split(":"); pins[(g, a)] = v
        else:
            roots.append(tuple(x.split(":")))
    selected = {(g, a): v for g, a, v in roots}
    while True:
        requested = {}
        for g, a, v in roots:
            requested.setdefault((g, a), set()).add(v)
        todo, seen = [(g, a) for g, a, _ in roots], set()
        while todo:
            ga = todo.pop()
            if ga in seen:
                continue
            seen.add(ga)
            v = pins.get(ga) or selected.get(ga) or max(requested[ga], key=vkey)
            for dg, da, dv in info(ga[0], ga[1], v)[1]:
                if dg in SKIP_GROUPS:
                    continue
                requested.setdefault((dg, da), set()).add(dv)
                todo.append((dg, da))
        new = {ga: pins.get(ga) or max(vs, key=vkey) for ga, vs in requested.items() if ga in seen}
        if new == selected:
            break
        selected = new
    # order: every library before the libraries it depends on (aapt: first -S wins)
    edges = {ga: {(dg, da) for dg, da, _ in info(ga[0], ga[1], v)[1] if (dg, da) in selected}
             for ga, v in selected.items()}
    indeg = {ga: 0 for ga in selected}
    for ga, ds in edges.items():
        for d in ds:
            indeg[d] += 1
    order, ready = [], sorted(ga for ga, n in indeg.items() if n == 0)
    while ready:
        ga = ready.pop(0); order.append(ga)
        for d in sorted(edges[ga]):
            indeg[d] -= 1
            if indeg[d] == 0:
                ready.append(d)
        ready.sort()
    order += sorted(ga for ga in selected if ga not in order)   # cycles, if any
    for g, a in order:
        v = selected[(g, a)]
        packaging = info(g, a, v)[0]
        typ = "" if packaging in ("jar", "bundle") else f"<type>{packaging}</type>"
        print(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{typ}"
              f"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")

if __name__ == "__main__":
    main(sys.argv[1:])
