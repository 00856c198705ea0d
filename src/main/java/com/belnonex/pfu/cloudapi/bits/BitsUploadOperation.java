/*
 * Holds the target path of a started upload and lets the caller cancel it. Cancelling only raises
 * the request's flag, which the running task reads when progress is reported and between the
 * session steps.
 */
package com.belnonex.pfu.cloudapi.bits;

public class BitsUploadOperation {
    private final String path;
    private final OneDriveBitsRequestAsync apiRequestAsync;

    private BitsUploadOperation(Builder builder) {
        apiRequestAsync = builder.apiRequestAsync;
        path = builder.path;
    }

    /**
     * Does nothing when the builder was given no task.
     */
    public void cancel() {
        if (apiRequestAsync != null) {
            apiRequestAsync.getRequest().setCancel(true);
        }
    }

    public String getPath() {
        return path;
    }

    static class Builder {
        private final String path;
        private OneDriveBitsRequestAsync apiRequestAsync;

        public Builder(String path) {
            this.path = path;
        }

        public Builder apiRequestAsync(OneDriveBitsRequestAsync apiRequestAsync) {
            this.apiRequestAsync = apiRequestAsync;
            return this;
        }

        public BitsUploadOperation build() {
            return new BitsUploadOperation(this);
        }
    }

}
