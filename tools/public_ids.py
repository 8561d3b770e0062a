#!/usr/bin/env python3
"""Writes <build dir>/public-res/values/public.xml so that aapt gives every resource of
src/main/res the id that the app's R.java gives it. Every R.id is declared there
too, so layouts may use @id/name. Run by pom.xml before aapt."""
import os, re, sys
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
R_JAVA = os.path.join(ROOT, "src/main/java/com/sylevia/firstbase/R.java")
RES = os.path.join(ROOT, "src/main/res")
VALUE_TYPES = {"string": "string", "color": "color", "style": "style", "attr": "attr",
               "dimen": "dimen", "bool": "bool", "integer": "integer", "array": "array",
               "string-array": "array", "integer-array": "array", "plurals": "plurals"}


def r_ids():
    ids, kind = {}, None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static final int (\w+) = (\d+);", line)
        if m and kind != "styleable":
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def present():
    found = {}
    for folder in os.listdir(RES):
        kind = folder.split("-")[0]
        path = os.path.join(RES, folder)
        if kind != "values":
            for f in os.listdir(path):
                name = f.split(".")[0]
                found[(kind, name.replace(".", "_"))] = name
            continue
        for f in os.listdir(path):
            for el in ET.parse(os.path.join(path, f)).getroot().iter():
                kind = el.get("type") if el.tag == "item" else VALUE_TYPES.get(el.tag)
                if kind and el.get("name") and not el.get("name").startswith("android:"):
                    found[(kind, el.get("name").replace(".", "_"))] = el.get("name")
    return found


def main():
    out_dir = sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, "target")
    OUT = os.path.join(out_dir, "public-res/values/public.xml")
    have = present()
    out = ["<resources>"]
    for (kind, name), value in sorted(r_ids().items(), key=lambda e: e[1]):
        if kind == "id":
            out.append('  <item type="id" name="%s"/>' % name)
        elif (kind, name) not in have:
            continue
        else:
            name = have[(kind, name)]
        out.append('  <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, value))
    out.append("</resources>")
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    with open(OUT, "w", encoding="utf-8") as f:
        f.write("\n".join(out) + "\n")


if __name__ == "__main__":
    sys.exit(main())
