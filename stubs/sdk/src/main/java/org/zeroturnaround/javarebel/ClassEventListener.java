// Stand-in for the agent SDK's ClassEventListener: told about class reload events.
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
  void onClassEvent(int eventType, Class klass);

  int priority();
}
