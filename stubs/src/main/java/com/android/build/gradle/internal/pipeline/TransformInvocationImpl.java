/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: one run of a transform.
 */
package com.android.build.gradle.internal.pipeline;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import java.util.Collection;
import java.util.Collections;

/**
 * The context, inputs and outputs of one transform run.
 */
public class TransformInvocationImpl implements TransformInvocation {

    private final Context context;
    private final TransformInput input;
    private final TransformOutputProvider outputProvider;
    private final boolean incremental;

    /**
     * @param context        The context.
     * @param input          The inputs.
     * @param outputProvider Where the outputs go.
     * @param incremental    True if the inputs carry their changes since the previous run.
     */
    public TransformInvocationImpl(Context context, TransformInput input, TransformOutputProvider outputProvider,
                                   boolean incremental) {
        this.context = context;
        this.input = input;
        this.outputProvider = outputProvider;
        this.incremental = incremental;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public Collection<TransformInput> getInputs() {
        return Collections.singletonList(input);
    }

    @Override
    public TransformOutputProvider getOutputProvider() {
        return outputProvider;
    }

    @Override
    public boolean isIncremental() {
        return incremental;
    }
}
