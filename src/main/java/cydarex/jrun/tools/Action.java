package cydarex.jrun.tools;

import cydarex.jrun.ResourceContainer;
import cydarex.jrun.resource.ResourceNameSpace;

/**
 * One action of the command line: deploy, redeploy or remove, and the EAR it
 * applies to.
 */
class Action {
	private int action;
	private ResourceNameSpace ear;

	Action(int action, ResourceNameSpace ear) {
		this.action = action;
		this.ear = ear;
	}

	int getAction() {
		return action;
	}

	ResourceContainer getEAR() {
		return ear;
	}
}
