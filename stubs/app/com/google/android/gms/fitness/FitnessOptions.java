package com.google.android.gms.fitness;

/*
 * Small replacement for the Google Fit class of this name (play-services-fitness is not served).
 * Only the members the app calls. HistoryClient keeps what is written in this process and reads it
 * back; there is no Fit server behind it.
 */
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

public class FitnessOptions implements GoogleSignInOptionsExtension {
    public static final int ACCESS_READ = 0;
    public static final int ACCESS_WRITE = 1;

    private final List<Scope> scopes = new ArrayList<>();

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public int getExtensionType() {
        return FITNESS;
    }

    @Override
    public Bundle toBundle() {
        return new Bundle();
    }

    /** Write access to a type implies the scope of its group. */
    @Override
    public List<Scope> getImpliedScopes() {
        return scopes;
    }

    public static class Builder {
        private final FitnessOptions options = new FitnessOptions();

        public Builder addDataType(DataType type, int access) {
            if (!options.scopes.contains(type.scope)) {
                options.scopes.add(type.scope);
            }
            return this;
        }

        public FitnessOptions build() {
            return options;
        }
    }
}
