/*
 * Empty interface requiring its implementations to be Serializable; it declares no methods.
 */
package com.example.promptbean;

import java.io.Serializable;

public interface TestMode extends Serializable {
}
