/*
 * Decides which entities get automatic code text. For workflow tasks, it judges and updates the
 * task's workflow instance instead of the task. An instance qualifies only when reached through a
 * task or when marked in progress; other entities follow the superclass decision.
 */
package bralabex.web.domain.support;

import bralabex.bpm.domain.WorkflowInstance;
import bralabex.bpm.domain.WorkflowTask;
import bralabex.data.codetext.support.AbstractEntityCodeTextUpdater;
import bralabex.data.domain.UuidEntity;

public class BizEntityCodeTextUpdater extends AbstractEntityCodeTextUpdater {
	@Override
	public boolean supports(Object entity) {
		boolean fromTask = false;
		// The task is replaced by its instance before the superclass check, so support is judged
		// on the instance.
		if (entity instanceof WorkflowTask) {
			entity = ((WorkflowTask) entity).getWorkflowInstance();
			fromTask = true;
		}

		boolean supported = super.supports(entity);
		if (!supported) {
			return supported;
		}

		if (entity instanceof WorkflowInstance) {
			// 仅仅针对业务流程实例，在流程处理的时候才需要生成流程代码和文号
			// 否则，不应该对流程实例应用自动代码
			if (fromTask) {
				return true;
			} else {
				Boolean inProgress = ((WorkflowInstance) entity).getInProgress();
				// A null inProgress flag counts as not in progress.
				if (inProgress != null && inProgress) {
					return true;
				}
				return false;
			}
		}

		return true;
	}

	@Override
	public CodeTextUpdateResult update(UuidEntity entity) {
		if (entity instanceof WorkflowTask) {
			entity = (UuidEntity) ((WorkflowTask) entity).getWorkflowInstance();
		}

		return super.update(entity);
	}
}
