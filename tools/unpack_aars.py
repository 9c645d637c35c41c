#!/usr/bin/env python3
"""Build step: unzips each library AAR into its own folder and its jars into the class output folder.

Usage: unpack_aars.py AAR_FOLDER EXTRACT_FOLDER CLASSES_FOLDER
aapt v1 can't read the <id name="..."/> shorthand some AARs use, so it is rewritten in the copies.
"""
import io
import os
import re
import sys
import zipfile

aar_dir, extract_dir, classes_dir = sys.argv[1:4]
for name in sorted(os.listdir(aar_dir)):
    if not name.endswith(".aar"):
        continue
    dest = os.path.join(extract_dir, name[:-4])
    with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
        aar.extractall(dest)
        for entry in aar.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(aar.read(entry))) as jar:
                    jar.extractall(classes_dir, [n for n in jar.namelist() if not n.startswith("META-INF/")])
    res = os.path.join(dest, "res")
    for root, _, files in os.walk(res):
        if os.path.basename(root).startswith("values"):
            for f in files:
                path = os.path.join(root, f)
                text = open(path, encoding="utf-8").read()
                fixed = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
                if fixed != text:
                    open(path, "w", encoding="utf-8").write(fixed)
