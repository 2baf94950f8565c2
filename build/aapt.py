#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to target/aars, puts their classes on the class paths and links
the app's resources with theirs through Debian's aapt (R for the libraries' packages, res.ap_ for
Robolectric). Run by the build at generate-sources, from the project's root."""
import glob, os, re, shutil, subprocess, zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ID = re.compile(r'<id\s+name="([^"]+)"\s*(/>|>\s*</id>)')

packages, res_dirs = [], []
for scope in ('compile', 'runtime', 'provided', 'test'):
    for aar in sorted(glob.glob(f'{T}/aars/{scope}/*.aar')):
        out = f'{T}/aar/{os.path.basename(aar)[:-4]}'
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        classes = f'{T}/test-classes' if scope == 'test' else f'{T}/classes'
        for jar in [f'{out}/classes.jar'] + glob.glob(f'{out}/libs/*.jar'):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/')])
        if scope == 'test':
            continue
        for xml in glob.glob(f'{out}/res/values*/*.xml'):
            with open(xml, encoding='utf-8') as f:
                text = f.read()
            fixed = ID.sub(r'<item type="id" name="\1"/>', text)
            if fixed != text:
                with open(xml, 'w', encoding='utf-8') as f:
                    f.write(fixed)
        with open(f'{out}/AndroidManifest.xml', encoding='utf-8') as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
        if os.path.isdir(f'{out}/res') and os.listdir(f'{out}/res'):
            res_dirs.append(f'{out}/res')

gen = f'{T}/generated-sources/aapt'
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '--non-constant-id',
       '--custom-package', 'com.solralin.wallpaper', '--extra-packages', ':'.join(sorted(set(packages))),
       '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res']
for d in res_dirs:
    cmd += ['-S', d]
if os.path.isdir('src/main/assets'):
    cmd += ['-A', 'src/main/assets']
cmd += ['-I', FRAMEWORK, '-J', gen, '-F', f'{T}/res.ap_']
subprocess.run(cmd, check=True)
# The app's R is src/main/java/com/solralin/wallpaper/R.java, whose ids public.xml pins.
os.remove(f'{gen}/com/solralin/wallpaper/R.java')
