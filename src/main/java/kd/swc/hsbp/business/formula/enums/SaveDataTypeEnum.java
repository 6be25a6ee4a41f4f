/*
 * Maps a data type name, ignoring case, to one of six storage kinds, each with a fixed code from
 * "1" to "6". A name that matches no branch, null included, falls back to TEXT. For example,
 * "BigDecimal" gives NUM, whose code is "1".
 */
package kd.swc.hsbp.business.formula.enums;

public enum SaveDataTypeEnum
{
  NUM("1"), TEXT("2"), AMOUNT("3"), DATE("4"), LONG("5"), INTEGER("6");
  
  private String code;
  
  private SaveDataTypeEnum(String code) { this.code = code; }
  
  public static SaveDataTypeEnum getDataType(String name)
  {
    // TEXT is set before any test runs, so an unmatched name leaves it as the result; the explicit
    // "string" or "text" branch gives the same value.
    SaveDataTypeEnum dataType = TEXT;
    if (("string".equalsIgnoreCase(name)) || ("text".equalsIgnoreCase(name))) {
      dataType = TEXT;
    } else if (("decimal".equalsIgnoreCase(name)) || ("numberic".equalsIgnoreCase(name)) || 
      ("bigdecimal".equalsIgnoreCase(name)) || ("num".equalsIgnoreCase(name))) {
      dataType = NUM;
    } else if ("date".equalsIgnoreCase(name)) {
      dataType = DATE;
    } else if ("amount".equalsIgnoreCase(name)) {
      dataType = AMOUNT;
    } else if ("long".equalsIgnoreCase(name)) {
      dataType = LONG;
    } else if ("int".equalsIgnoreCase(name)) {
      dataType = INTEGER;
    } 
    return dataType;
  }
  
  public String getCodeByEnum() {
    return this.code;
  }
}
