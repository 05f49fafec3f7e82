/*
 * Holds the identity, WorkSpec and tags of a unit of background work, and supplies the fluent
 * builder that assembles them. The builder starts with a random UUID and a WorkSpec named after
 * the worker class, and its setters write straight into that WorkSpec. build() asks the subclass
 * for the request through buildInternal and rejects invalid expedited settings. It then gives the
 * builder a fresh id and WorkSpec, so later builds do not share state with the returned request.
 */
package app.work;

import androidx.work.Data;
import androidx.work.Constraints;
import androidx.work.ListenableWorker;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import androidx.work.impl.model.WorkSpec;

public abstract class WorkRequest {

    private UUID id;
    private WorkSpec workSpec;
    private Set<String> tags;

    protected WorkRequest(UUID id, WorkSpec workSpec, Set<String> tags) {
        this.id = id;
        this.workSpec = workSpec;
        this.tags = tags;
    }

    public String getId() {
        return id.toString();
    }

    public Set<String> getTags() {
        return tags;
    }

    /**
     * B is the concrete builder type returned by self(), so chained setters keep the subclass
     * type.
     */
    public abstract static class Builder<B extends Builder<?, ?>, W extends WorkRequest> {
        UUID id;
        WorkSpec workSpec;
        Set<String> tags;
        boolean backoffCriteriaSet = false;
        Class<? extends ListenableWorker> workerClass;

        Builder(Class<? extends ListenableWorker> workerClass) {
            id = UUID.randomUUID();
            tags = new HashSet<>();
            this.workerClass = workerClass;
            workSpec = new WorkSpec(id.toString(), workerClass.getName());
            // The tag set starts out holding the worker class name.
            addTag(workerClass.getName());
        }

        public final B setInputData(Data inputData) {
            workSpec.input = inputData;
            return self();
        }

        public final B setConstraints(Constraints constraints) {
            workSpec.constraints = constraints;
            return self();
        }

        public final B addTag(String tag) {
            tags.add(tag);
            return self();
        }

        // Subclasses return themselves.
        abstract B self();

        public final W build() {
            W workRequest = buildInternal();

            Constraints constraints = workSpec.constraints;
            // Network and storage requirements are left out of this check, so expedited work may
            // still use them.
            boolean hasConstraints = constraints.hasContentUriTriggers() ||
                    constraints.requiresBatteryNotLow() ||
                    constraints.requiresCharging() ||
                    constraints.requiresDeviceIdle();

            // Expedited work allows neither these constraints nor an initial delay.
            if (workSpec.expedited) {
                if (hasConstraints) {
                    throw new IllegalArgumentException("Expedited jobs only support network and storage constraints");
                } else if (workSpec.initialDelay > 0) {
                    throw new IllegalArgumentException("Expedited jobs cannot be delayed");
                }
            }

            // If we got here, all constraints are fine.
            id = UUID.randomUUID();
            workSpec = new WorkSpec(workSpec);
            workSpec.id = id.toString();

            return workRequest;
        }

        abstract W buildInternal();
    }


    public WorkSpec getWorkSpec() {
        return workSpec;
    }
}
