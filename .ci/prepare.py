#!/usr/bin/env python3
"""Prepares what plain Maven cannot: fetches the fixed AndroidX set, puts the classes of its AARs
into two plain jars (.deps/main.jar, .deps/test.jar), and compiles the app's res/ with the AARs'
res/ through Debian's aapt into the table Robolectric loads, with the R classes of the libraries.
The ids of the first commit's R.java files are kept through a generated public.xml."""
import concurrent.futures, os, re, shutil, subprocess, urllib.request, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DEPS = os.path.join(ROOT, '.deps')
CACHE = os.path.expanduser('~/.cache/lamp-deps')
CENTRAL = 'https://repo1.maven.org/maven2'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
COMPOSE = ('animation-android animation-core animation-core-android foundation-android foundation-layout '
           'foundation-layout-android runtime runtime-android runtime-saveable runtime-saveable-android '
           'ui ui-android ui-geometry ui-geometry-android ui-graphics ui-graphics-android ui-text '
           'ui-text-android ui-unit ui-unit-android ui-util ui-util-android')
MAIN = [f'androidx.compose.{"ui" if a.startswith("ui") else a.split("-")[0]}:{a}:1.7.6' for a in COMPOSE.split()] + '''
androidx.activity:activity:1.9.3 androidx.activity:activity-compose:1.9.3 androidx.activity:activity-ktx:1.9.3
androidx.annotation:annotation-experimental:1.4.1 androidx.annotation:annotation-jvm:1.8.1
androidx.arch.core:core-common:2.2.0 androidx.arch.core:core-runtime:2.2.0 androidx.autofill:autofill:1.0.0
androidx.collection:collection-jvm:1.4.4 androidx.collection:collection-ktx:1.4.4
androidx.compose.material:material-icons-core-android:1.7.6
androidx.compose.material:material-icons-extended-android:1.7.6
androidx.compose.material:material-ripple-android:1.7.6 androidx.compose.material3:material3-android:1.3.1
androidx.concurrent:concurrent-futures:1.1.0 androidx.core:core:1.13.1 androidx.core:core-ktx:1.13.1
androidx.customview:customview-poolingcontainer:1.0.0 androidx.datastore:datastore-android:1.1.2
androidx.datastore:datastore-core-android:1.1.2 androidx.datastore:datastore-core-okio-jvm:1.1.2
androidx.datastore:datastore-preferences-android:1.1.2 androidx.datastore:datastore-preferences-core-jvm:1.1.2
androidx.datastore:datastore-preferences-external-protobuf:1.1.2 androidx.datastore:datastore-preferences-proto:1.1.2
androidx.emoji2:emoji2:1.3.0 androidx.graphics:graphics-path:1.0.1 androidx.interpolator:interpolator:1.0.0
androidx.lifecycle:lifecycle-common-java8:2.8.7 androidx.lifecycle:lifecycle-common-jvm:2.8.7
androidx.lifecycle:lifecycle-livedata-core:2.8.7 androidx.lifecycle:lifecycle-process:2.8.7
androidx.lifecycle:lifecycle-runtime-android:2.8.7 androidx.lifecycle:lifecycle-runtime-compose-android:2.8.7
androidx.lifecycle:lifecycle-runtime-ktx-android:2.8.7 androidx.lifecycle:lifecycle-viewmodel-android:2.8.7
androidx.lifecycle:lifecycle-viewmodel-ktx:2.8.7 androidx.lifecycle:lifecycle-viewmodel-savedstate:2.8.7
androidx.profileinstaller:profileinstaller:1.3.1 androidx.savedstate:savedstate:1.2.1
androidx.savedstate:savedstate-ktx:1.2.1 androidx.startup:startup-runtime:1.1.1 androidx.tracing:tracing:1.0.0
androidx.versionedparcelable:versionedparcelable:1.1.1 org.jetbrains:annotations:23.0.0
org.jetbrains.kotlinx:atomicfu-jvm:0.17.0 org.jetbrains.kotlinx:kotlinx-coroutines-android:1.7.3
org.jetbrains.kotlinx:kotlinx-coroutines-core-jvm:1.7.3 org.jetbrains.kotlinx:kotlinx-serialization-core-jvm:1.6.3
org.jetbrains.kotlinx:kotlinx-serialization-protobuf-jvm:1.6.3'''.split()
TEST = '''androidx.compose.ui:ui-test-android:1.7.6 androidx.compose.ui:ui-test-junit4-android:1.7.6
androidx.compose.ui:ui-test-manifest:1.7.6 androidx.test:annotation:1.0.1 androidx.test:core:1.5.0
androidx.test:monitor:1.8.0 androidx.test:runner:1.5.0 androidx.test.espresso:espresso-core:3.5.0
androidx.test.espresso:espresso-idling-resource:3.7.0 androidx.test.ext:junit:1.1.5
androidx.test.services:storage:1.4.2 com.google.code.findbugs:jsr305:2.0.2 com.squareup:javawriter:2.1.1
javax.inject:javax.inject:1 org.hamcrest:hamcrest-integration:1.3
org.jetbrains.kotlinx:kotlinx-coroutines-test-jvm:1.7.3'''.split()


def fetch(gav):
    group, artifact, version = gav.split(':')
    for ext in ('aar', 'jar'):
        path = os.path.join(CACHE, f'{artifact}-{version}.{ext}')
        if os.path.exists(path):
            return path
        url = f'{CENTRAL}/{group.replace(".", "/")}/{artifact}/{version}/{artifact}-{version}.{ext}'
        try:
            with urllib.request.urlopen(url) as response:
                data = response.read()
        except urllib.error.HTTPError:
            continue
        with open(path + '.part', 'wb') as f:
            f.write(data)
        os.replace(path + '.part', path)
        return path
    raise SystemExit(f'cannot fetch {gav}')


def patch(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
    return re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)


def unpack(archive, jar, seen, extra):
    """Copies the classes of one artifact into jar; an AAR also gives its res/ and R package."""
    def copy(source):
        for entry in source.infolist():
            if entry.filename not in seen and not entry.is_dir() and not entry.filename.startswith('META-INF/MANIFEST'):
                seen.add(entry.filename)
                jar.writestr(entry, source.read(entry))
    import io
    if archive.endswith('.jar'):
        with zipfile.ZipFile(archive) as source:
            copy(source)
        return
    name = os.path.basename(archive)[:-4]
    with zipfile.ZipFile(archive) as aar:
        for entry in aar.namelist():
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                with zipfile.ZipFile(io.BytesIO(aar.read(entry))) as source:
                    copy(source)
            elif entry.startswith('res/') and not entry.endswith('/'):
                target = os.path.join(DEPS, 'res', name, entry)
                os.makedirs(os.path.dirname(target), exist_ok=True)
                data = aar.read(entry)
                if entry.endswith('.xml'):
                    data = patch(data.decode('utf-8')).encode('utf-8')
                with open(target, 'wb') as f:
                    f.write(data)
        if 'R.txt' in aar.namelist() and aar.read('R.txt').strip():
            manifest = aar.read('AndroidManifest.xml').decode('utf-8')
            extra.append(re.search(r'package="([^"]+)"', manifest).group(1))


def public_xml(target):
    """Writes the ids of the first commit's R.java files as aapt's public declarations."""
    lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
    for r in ('org/valnobex/controller/R.java', 'androidx/compose/material3/R.java'):
        kind = None
        for line in open(os.path.join(ROOT, 'src/main/java', r)):
            m = re.search(r'class (\w+) \{', line)
            if m:
                kind = m.group(1)
            m = re.search(r'static int (\w+) = (0x[0-9a-f]+);', line)
            if m and kind != 'R':
                lines.append(f'    <public type="{kind}" name="{m.group(1)}" id="{m.group(2)}"/>')
    lines.append('</resources>')
    os.makedirs(os.path.dirname(target), exist_ok=True)
    with open(target, 'w') as f:
        f.write('\n'.join(lines) + '\n')


def main():
    os.makedirs(CACHE, exist_ok=True)
    shutil.rmtree(DEPS, ignore_errors=True)
    os.makedirs(DEPS)
    with concurrent.futures.ThreadPoolExecutor(8) as pool:
        archives = {gav: pool.submit(fetch, gav) for gav in MAIN + TEST}
    extra = []
    for name, gavs in (('main', MAIN), ('test', TEST)):
        with zipfile.ZipFile(os.path.join(DEPS, name + '.jar'), 'w', zipfile.ZIP_DEFLATED) as jar:
            seen = set()
            for gav in gavs:
                unpack(archives[gav].result(), jar, seen, extra)
    app = os.path.join(DEPS, 'app-res')
    shutil.copytree(os.path.join(ROOT, 'src/main/res'), app)
    public_xml(os.path.join(app, 'values/public.xml'))
    gen = os.path.join(DEPS, 'gen')
    os.makedirs(gen)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'), '-I', FRAMEWORK, '-S', app]
    for res in sorted(os.listdir(os.path.join(DEPS, 'res'))):
        command += ['-S', os.path.join(DEPS, 'res', res, 'res')]
    packages = sorted(set(extra) - {'androidx.compose.material3'})
    command += ['-J', gen, '--extra-packages', ':'.join(packages), '-F', os.path.join(DEPS, 'resources.ap_')]
    subprocess.run(command, check=True)
    # The first commit's R.java files stand in src/main/java with the same ids.
    for r in ('org/valnobex/controller/R.java', 'androidx/compose/material3/R.java'):
        if os.path.exists(os.path.join(gen, r)):
            os.remove(os.path.join(gen, r))
    config = os.path.join(DEPS, 'test-config/com/android/tools/test_config.properties')
    os.makedirs(os.path.dirname(config))
    with open(config, 'w') as f:
        f.write(f'android_resource_apk={DEPS}/resources.ap_\n'
                f'android_merged_manifest={ROOT}/src/main/AndroidManifest.xml\n'
                f'android_merged_assets={DEPS}/assets\n'
                f'android_custom_package=org.valnobex.controller\n')
    os.makedirs(os.path.join(DEPS, 'assets'), exist_ok=True)


if __name__ == '__main__':
    main()
