// Stand-in for the host platform's field that brings its own value check: the property the check compares.
package kd.bos.entity.validate;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IValidatorHanlder {

    IDataEntityProperty getCompareProp();
}
