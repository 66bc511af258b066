/*
 * Lets an implementer hand out a StageRecord through one getter.
 */
package mobi.calrono.app.base;

import mobi.calrono.app.stages.StageRecord;

public interface RepositoryProvider {

    StageRecord getRepository();
}
