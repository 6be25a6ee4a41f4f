/*
 * Implements the salary file filtering service interface by passing the task id, current user id
 * and salary file id list unchanged to a new FilterSalaryFileByBaseRule instance and returning its
 * result.
 */
package kd.swc.hsbp.business.sdkservice;

import java.util.List;

import kd.sdk.swc.hsbp.business.internal.spi.IFilterCalSalaryFileService;
import kd.swc.hsbp.business.addperson.filter.FilterSalaryFileByBaseRule;

/**
 * Description:SWC薪酬福利筛选核算任人员服务
 *
 */
public class SWCFilterCalSalaryFileImpl implements IFilterCalSalaryFileService {


    @Override
    public List<Long> filterSalaryFileBoIdsOnlyInBizData(Long taskId, Long currUserId, List<Long> salaryFileIdList) {
        return FilterSalaryFileByBaseRule.createInstance().filterSalaryFileBoIdsOnlyInBizData(taskId, currUserId, salaryFileIdList);
    }

}
