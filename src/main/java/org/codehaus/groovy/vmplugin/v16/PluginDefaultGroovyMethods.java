/*
 * Declares an empty class with no members.
 */
package org.codehaus.groovy.vmplugin.v16;

public class PluginDefaultGroovyMethods {

}
