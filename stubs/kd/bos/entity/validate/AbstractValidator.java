/* Stand-in for the host platform: the base of an operation validator; the platform hands it the operation's option. */
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractValidator {

    private OperateOption option;

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
