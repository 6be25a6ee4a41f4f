/* Stand-in for the salary application's SDK: the service other applications call to keep the
   salary files of a payroll task that pass its base rule and have business data. */
package kd.sdk.swc.hsbp.business.internal.spi;

import java.util.List;

public interface IFilterCalSalaryFileService {

    List<Long> filterSalaryFileBoIdsOnlyInBizData(Long taskId, Long currUserId, List<Long> salaryFileIdList);
}
