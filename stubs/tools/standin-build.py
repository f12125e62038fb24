#!/usr/bin/env python3
# Stand-in for build tools that cannot be had here (nant.exe, msbuild.exe with the QuickBuild logger
# DLL, devenv.com, xcodebuild). Called through the wrappers beside it, it takes the arguments the
# QuickBuild build step passes, really runs the build file it is given, prints the output in the
# format the step's parser reads, and exits with the real result (0 on success, 1 on failure).
#
# Build file: a small XML project of targets holding shell commands; tag and attribute names are
# case-insensitive, so NAnt-like and MSBuild-like spellings both work:
#   <project default="build">                      (MSBuild: <Project DefaultTargets="build">)
#     <target name="build" depends="compile">       (MSBuild: <Target Name=".." DependsOnTargets="..">)
#       <echo message="..."/>                       (MSBuild: <Message Text="..."/>)
#       <exec command="make all"/>                  (NAnt: <exec program="make" commandline="all"/>)
#       <fail message="..."/>                       (MSBuild: <Error Text="..."/>)
#     </target>
#   </project>
# Commands run with sh in the build file's directory; ${name} and $(name) take property values
# given on the command line. A failing command or <fail> fails the build.
import os, re, subprocess, sys, time
import xml.etree.ElementTree as ET

def lower(tag):
    return tag.split('}')[-1].lower()

def attr(element, *names):
    for key, value in element.attrib.items():
        if key.lower() in names:
            return value
    return None

class BuildError(Exception):
    pass

class Project:
    def __init__(self, path, properties, out):
        self.path = path
        self.dir = os.path.dirname(os.path.abspath(path))
        self.properties = properties
        self.out = out
        self.root = ET.parse(path).getroot()
        self.targets = {}
        for element in self.root:
            if lower(element.tag) == 'target':
                self.targets[attr(element, 'name')] = element
        self.done = set()

    def default_targets(self):
        value = attr(self.root, 'default', 'defaulttargets')
        if value:
            return [t.strip() for t in re.split('[;,]', value) if t.strip()]
        return list(self.targets)[:1]

    def expand(self, text):
        text = text or ''
        for name, value in self.properties.items():
            text = text.replace('${%s}' % name, value).replace('$(%s)' % name, value)
        return text

    def run(self, name):
        if name in self.done:
            return
        target = self.targets.get(name)
        if target is None:
            raise BuildError("Target '%s' does not exist in the project." % name)
        depends = attr(target, 'depends', 'dependsontargets')
        if depends:
            for each in re.split('[;,]', depends):
                if each.strip():
                    self.run(each.strip())
        self.done.add(name)
        self.out.target_started(name)
        for task in target:
            kind = lower(task.tag)
            if kind in ('echo', 'message'):
                self.out.message(self.expand(attr(task, 'message', 'text') or task.text))
            elif kind in ('fail', 'error'):
                raise BuildError(self.expand(attr(task, 'message', 'text') or task.text or 'Build failed.'))
            elif kind == 'exec':
                command = attr(task, 'command')
                if command is None:
                    command = (attr(task, 'program') or '') + ' ' + (attr(task, 'commandline') or '')
                command = self.expand(command)
                process = subprocess.Popen(['sh', '-c', command], cwd=self.dir, stdout=subprocess.PIPE,
                                           stderr=subprocess.STDOUT, universal_newlines=True)
                for line in process.stdout:
                    self.out.exec_line(line.rstrip('\n'))
                code = process.wait()
                if code != 0:
                    raise BuildError("Command '%s' exited with code %d." % (command, code))
        self.out.target_finished(name)

def run_build(path, targets, properties, out):
    start = time.time()
    try:
        project = Project(path, properties, out)
        for target in targets or project.default_targets():
            project.run(target)
    except BuildError as e:
        out.finished(False, str(e), time.time() - start, path)
        return 1
    except (ET.ParseError, OSError) as e:
        out.finished(False, 'Error reading build file: %s' % e, time.time() - start, path)
        return 1
    out.finished(True, None, time.time() - start, path)
    return 0

def emit(line):
    sys.stdout.write(line + '\n')
    sys.stdout.flush()

# --- NAnt: "BUILD SUCCEEDED" / "BUILD FAILED" -------------------------------------------------
class NAntOutput:
    def target_started(self, name): emit(''); emit(name + ':'); emit('')
    def target_finished(self, name): pass
    def message(self, text): emit('     [echo] ' + text)
    def exec_line(self, line): emit('     [exec] ' + line)
    def finished(self, ok, error, seconds, path):
        emit('')
        if ok:
            emit('BUILD SUCCEEDED')
        else:
            emit('BUILD FAILED'); emit(''); emit(error)
        emit(''); emit('Total time: %.1f seconds.' % seconds)

def nant(args):
    buildfile, targets, properties = None, [], {}
    for arg in args:
        if arg.lower().startswith('-buildfile:'): buildfile = arg[len('-buildfile:'):]
        elif arg.startswith('-D:'):
            key, _, value = arg[3:].partition('='); properties[key] = value
        elif arg.startswith('-'): pass
        else: targets.append(arg)
    if buildfile is None:
        candidates = [f for f in os.listdir('.') if f.endswith('.build')]
        buildfile = candidates[0] if candidates else 'default.build'
    emit('NAnt stand-in'); emit('Buildfile: file://' + os.path.abspath(buildfile))
    return run_build(buildfile, targets, properties, NAntOutput())

# --- MSBuild: QB_LOGEVENT markers with the QuickBuild logger, console summary otherwise --------
class MSBuildLoggerOutput:
    def __init__(self): self.errors = []
    def target_started(self, name): emit('QB_LOGEVENT:Target_Started'); emit('Target "%s":' % name)
    def target_finished(self, name): emit('QB_LOGEVENT:Target_Finished'); emit('Done building target "%s".' % name)
    def message(self, text): emit('QB_LOGEVENT:Message_Raised:High'); emit(text)
    def exec_line(self, line): emit('QB_LOGEVENT:Message_Raised:Normal'); emit(line)
    def finished(self, ok, error, seconds, path):
        if not ok:
            self.errors.append('%s : error MSB3073: %s' % (path, error))
            emit('QB_LOGEVENT:Error_Raised'); emit(self.errors[-1])
        emit('QB_LOGEVENT:Build_Finished'); emit('Build %s.' % ('succeeded' if ok else 'FAILED'))
        emit('QB_LOGEVENT:Build_Summary:Succeeded=%s;TotalErrors=%d;TotalWarnings=0' % ('True' if ok else 'False', len(self.errors)))
        for each in self.errors: emit(each)
        emit('Time Elapsed %.2f seconds' % seconds)

class MSBuildConsoleOutput:
    def target_started(self, name): emit('%s:' % name)
    def target_finished(self, name): pass
    def message(self, text): emit('  ' + text)
    def exec_line(self, line): emit('  ' + line)
    def finished(self, ok, error, seconds, path):
        if not ok:
            emit('%s : error MSB3073: %s' % (path, error))
        emit('')
        emit('Build SUCCEEDED.' if ok else 'Build FAILED.')
        emit('    0 Warning(s)')
        emit('    %d Error(s)' % (0 if ok else 1))
        emit('')
        emit('Time Elapsed %02d:%02d:%05.2f' % (seconds // 3600, seconds % 3600 // 60, seconds % 60))

def msbuild(args):
    project, targets, properties, qblogger = None, [], {}, False
    for arg in args:
        low = arg.lower()
        if low in ('/ver', '/version'):
            emit('MSBuild stand-in 4.0'); return 0
        if low.startswith('/t:') or low.startswith('/target:'):
            targets += [t for t in re.split('[;,]', arg.split(':', 1)[1]) if t]
        elif low.startswith('/p:') or low.startswith('/property:'):
            for pair in arg.split(':', 1)[1].split(';'):
                key, _, value = pair.partition('='); properties[key] = value
        elif low.startswith('/l:') or low.startswith('/logger:'):
            qblogger = 'qblogger' in low
        elif arg.startswith('/') and not os.path.exists(arg): pass
        else: project = arg
    if project is None:
        candidates = [f for f in os.listdir('.') if f.endswith('proj') or f.endswith('.sln')]
        project = candidates[0] if candidates else 'build.proj'
    out = MSBuildLoggerOutput() if qblogger else MSBuildConsoleOutput()
    if qblogger:
        emit('QB_LOGEVENT:Build_Started'); emit('Build started.')
        emit('QB_LOGEVENT:Project_Started'); emit('Project "%s":' % project)
    return run_build(project, targets, properties, out)

# --- devenv: "========== Build: n succeeded or up-to-date, n failed, n skipped ==========" ---------
class DevenvOutput:
    def __init__(self, build_type, name): self.build_type, self.name = build_type, name
    def target_started(self, name): pass
    def target_finished(self, name): pass
    def message(self, text): emit('1>' + text)
    def exec_line(self, line): emit('1>' + line)
    def finished(self, ok, error, seconds, path):
        if not ok:
            emit('1>%s(1,1): error CS0001: %s' % (path, error))
        emit('1>%s - %d error(s), 0 warning(s)' % (self.name, 0 if ok else 1))
        word = 'succeeded or up-to-date' if self.build_type.lower() == 'build' else 'succeeded'
        emit('========== %s: %d %s, %d failed, 0 skipped ==========' % (self.build_type, 1 if ok else 0, word, 0 if ok else 1))

def devenv(args):
    project, build_type, targets = None, 'Build', []
    for arg in args:
        if arg.startswith('/') and not os.path.exists(arg):
            if arg[1:].lower() in ('build', 'rebuild', 'clean', 'deploy'): build_type = arg[1:]
        elif project is None: project = arg
        else: targets.append(arg)
    name = os.path.splitext(os.path.basename(project or 'project'))[0]
    emit('------ %s started: Project: %s, Configuration: Debug ------' % (build_type, name))
    return run_build(project, [], {}, DevenvOutput(build_type, name))

# --- xcodebuild: "=== BUILD TARGET t OF PROJECT p ===" and "** BUILD SUCCEEDED **" -------------
class XcodeOutput:
    def __init__(self, project): self.project = project
    def target_started(self, name):
        emit('=== BUILD TARGET %s OF PROJECT %s WITH CONFIGURATION Release ===' % (name, self.project)); emit('')
    def target_finished(self, name): emit('')
    def message(self, text): emit(text)
    def exec_line(self, line): emit(line)
    def finished(self, ok, error, seconds, path):
        if not ok:
            emit(''); emit('%s:1: error: %s' % (path, error)); emit('')
        emit('** BUILD %s **' % ('SUCCEEDED' if ok else 'FAILED'))

def xcodebuild(args):
    options, i = {}, 0
    while i < len(args):
        if args[i].startswith('-') and i + 1 < len(args) and not args[i+1].startswith('-'):
            options[args[i][1:]] = args[i+1]; i += 2
        else:
            i += 1
    project = options.get('project') or options.get('workspace') or '.'
    buildfile = os.path.join(project, 'build.xml') if os.path.isdir(project) else project
    targets = [options['target']] if 'target' in options else []
    return run_build(buildfile, targets, {}, XcodeOutput(os.path.splitext(os.path.basename(project))[0]))

if __name__ == '__main__':
    tool = sys.argv[1]
    sys.exit({'nant': nant, 'msbuild': msbuild, 'devenv': devenv, 'xcodebuild': xcodebuild}[tool](sys.argv[2:]))
