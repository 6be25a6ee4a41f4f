/*
 * Result of matching one imported row to an employee: the employee found, with the credential
 * that matched, or the error code (and message) telling why none was found.
 */
package kd.swc.hsbp.business.customimport.model;

/**
 * Built only through the static factories outside this class, since they set the private fields
 * directly; a bare new instance is an unmatched result with no error code.
 */
public class EmployeeMatchResult {

    /**
     * True only after success; failWithMsg leaves it false, so callers should test this rather
     * than a null employeeId.
     */
    private boolean matched;
    private Long employeeId;
    private Long credentialsTypeId;
    private String percrenum;
    private String empNumber;
    private String empName;
    private String credentialNumber;
    private String errorCode;
    private String errorMsg;

    /**
     * On success errorCode and errorMsg stay null, and credentialNumber stays null until
     * setCredentialNumber is called.
     */
    public static EmployeeMatchResult success(Long employeeId, Long credentialsTypeId, String percrenum,
            String empNumber, String empName) {
        EmployeeMatchResult result = new EmployeeMatchResult();
        result.matched = true;
        result.employeeId = employeeId;
        result.credentialsTypeId = credentialsTypeId;
        result.percrenum = percrenum;
        result.empNumber = empNumber;
        result.empName = empName;
        return result;
    }

    public static EmployeeMatchResult fail(String errorCode) {
        // Delegates with a null message, so getErrorMsg returns null and callers must rely on the
        // code alone.
        return failWithMsg(errorCode, null);
    }

    /**
     * The employee fields stay null on failure.
     */
    public static EmployeeMatchResult failWithMsg(String errorCode, String errorMsg) {
        EmployeeMatchResult result = new EmployeeMatchResult();
        result.errorCode = errorCode;
        result.errorMsg = errorMsg;
        return result;
    }

    public boolean isMatched() { return matched; }
    public Long getEmployeeId() { return employeeId; }
    public Long getCredentialsTypeId() { return credentialsTypeId; }
    public String getPercrenum() { return percrenum; }
    public String getEmpNumber() { return empNumber; }
    public String getEmpName() { return empName; }
    public String getCredentialNumber() { return credentialNumber; }
    /**
     * The only field with a setter; it can be filled on a matched or a failed result alike.
     */
    public void setCredentialNumber(String credentialNumber) { this.credentialNumber = credentialNumber; }
    public String getErrorCode() { return errorCode; }
    public String getErrorMsg() { return errorMsg; }
}
