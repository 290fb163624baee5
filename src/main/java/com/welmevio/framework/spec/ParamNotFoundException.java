package com.welmevio.framework.spec;

/**
 * Resolves issues associated to not found parameters for objects managed in the
 * application.
 */
public class ParamNotFoundException extends ParamException {
  private static final long serialVersionUID = 1L;

  /**
   * Default message of the no-argument constructor, whose code stays NOT_DEFINED.
   */
  private static final String PARAM_NOT_FOUND = "PARAM_NOT_FOUND";
  
  public ParamNotFoundException() {
      super(PARAM_NOT_FOUND);
    }

    /**
     * Creates an instance with the given detail message.
     * 
     * @param msg
     *          the detail message
     */
    public ParamNotFoundException(String msg) {
      super(msg);
    }
    
    /**
     * The code-taking constructors let callers attach any ParamException code, while the others
     * use NOT_DEFINED.
     */
    public ParamNotFoundException(String msg, int code) {
      super(msg, code);
    }

    public ParamNotFoundException(String msg, Throwable cause) {
      super(msg, cause);
    }
    
    public ParamNotFoundException(String msg, Throwable cause, int code) {
      super(msg, cause, code);
    }

    public ParamNotFoundException(Throwable cause) {
      super(cause);
    }
    
    public ParamNotFoundException(Throwable cause, int code) {
      super(cause, code);
    }
}
