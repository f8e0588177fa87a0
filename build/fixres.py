"""Drops folders for API levels above 29, which framework-res.apk lacks, and rewrites library res/ copies for Debian's aapt 1 (Android 10): <id name> tags become <item type="id">,
<macro> values are put in place of their @macro/ references, android:lStar goes, layouts name ids with @+id, percent dimens become fraction items, and formats given again to android: attributes."""
import os, re, sys

root = sys.argv[1]
import shutil
for d in os.listdir(root):
    for sub in os.listdir(os.path.join(root, d)):
        m = re.search(r'-v(\d+)$', sub)
        if m and int(m.group(1)) > 29:
            shutil.rmtree(os.path.join(root, d, sub))
files = [os.path.join(d, f) for d, _, fs in os.walk(root) for f in fs if f.endswith('.xml')]
macros = {}
for path in files:
    text = open(path, encoding='utf-8').read()
    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
        macros[name] = value.strip()
for path in files:
    text = open(path, encoding='utf-8').read()
    new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', new)
    for _ in range(3):
        new = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), new)
    new = re.sub(r'\s+android:lStar="[^"]*"', '', new)
    new = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', new)
    new = re.sub(r'\s*<attr format="float" name="android:lStar"\s*/>', '', new)
    new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
    new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', new)
    new = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item type="dimen" name="\1" format="fraction">\2</item>', new)
    if os.sep + 'layout' in path:
        new = new.replace('"@id/', '"@+id/')
    if new != text:
        open(path, 'w', encoding='utf-8').write(new)
