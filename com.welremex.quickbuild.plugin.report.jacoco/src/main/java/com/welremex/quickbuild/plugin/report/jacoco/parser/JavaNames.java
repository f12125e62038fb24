package com.welremex.quickbuild.plugin.report.jacoco.parser;

/**
 * Turns the VM names a JaCoCo XML report uses (com/foo/Bar$Inner, method descriptors) into the
 * Java names shown in the report: package "com.foo", class "Bar.Inner", method "run(String, int)".
 */
public class JavaNames {

	public static final JavaNames INSTANCE = new JavaNames();

	private JavaNames() {
	}

	/**
	 * "com/foo/bar" gives "com.foo.bar"; the unnamed package gives "default".
	 */
	public String getPackageName(String vmname) {
		if (vmname == null || vmname.length() == 0)
			return "default";
		return vmname.replace('/', '.');
	}

	/**
	 * The class name without its package, nested and anonymous classes joined with dots: 
	 * "com/foo/Bar$Inner$1" gives "Bar.Inner.1".
	 */
	public String getClassName(String vmname) {
		if (vmname == null)
			return null;
		int pos = vmname.lastIndexOf('/');
		String name = pos < 0 ? vmname : vmname.substring(pos + 1);
		return name.replace('$', '.');
	}

	/**
	 * A constructor is shown as the simple class name, a static initializer as "static {...}" and
	 * any other method as its name; each followed by its parameter types taken from the
	 * descriptor, e.g. ("com/foo/Bar", "run", "(Ljava/lang/String;[I)V", null) gives
	 * "run(String, int[])".
	 */
	public String getMethodName(String vmclassname, String vmmethodname, String vmdesc, String vmsignature) {
		if ("<clinit>".equals(vmmethodname))
			return "static {...}";

		String name = vmmethodname;
		if ("<init>".equals(vmmethodname)) {
			String className = getClassName(vmclassname);
			int dot = className.lastIndexOf('.');
			name = dot < 0 ? className : className.substring(dot + 1);
		}

		StringBuilder sb = new StringBuilder(name).append('(');
		if (vmdesc != null && vmdesc.startsWith("(")) {
			int end = vmdesc.indexOf(')');
			int i = 1;
			boolean first = true;
			while (i < end) {
				int dims = 0;
				while (vmdesc.charAt(i) == '[') {
					dims++;
					i++;
				}
				String type;
				char c = vmdesc.charAt(i);
				if (c == 'L') {
					int semi = vmdesc.indexOf(';', i);
					type = getClassName(vmdesc.substring(i + 1, semi));
					i = semi + 1;
				} else {
					type = getPrimitiveName(c);
					i++;
				}
				if (!first)
					sb.append(", ");
				sb.append(type);
				for (int d = 0; d < dims; d++)
					sb.append("[]");
				first = false;
			}
		}
		return sb.append(')').toString();
	}

	private static String getPrimitiveName(char c) {
		switch (c) {
		case 'Z': return "boolean";
		case 'B': return "byte";
		case 'C': return "char";
		case 'S': return "short";
		case 'I': return "int";
		case 'J': return "long";
		case 'F': return "float";
		case 'D': return "double";
		default: return "void";
		}
	}
}
