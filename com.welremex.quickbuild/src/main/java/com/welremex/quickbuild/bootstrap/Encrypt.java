/*
 * Command-line tool printing BootstrapUtils.encrypt applied to its first argument; it throws with
 * no arguments and ignores extras.
 */
package com.welremex.quickbuild.bootstrap;

public class Encrypt {
	
    public static void main(String[] args) throws Throwable {
    	if (args.length < 1)
    		throw new RuntimeException("Missing command argument: Please specify the string to be encrypted.");

    	System.out.println("Encrypted password: " + BootstrapUtils.encrypt(args[0]));
    }
}
