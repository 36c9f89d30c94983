// Stand-in for the agent framework (org.zaldalor.fjage.persistence): keeps the store's root
// folder and class loader as initrc sets them.
package org.zaldalor.fjage.persistence

class Store {
  static File root
  static ClassLoader classLoader

  static void setRoot(File dir) { root = dir }
  static void setClassLoader(ClassLoader cl) { classLoader = cl }
}
