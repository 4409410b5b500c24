/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.algo;

public enum DataType {
    StringType, LongType, IntegerType, BigDecimalType, BooleanType, DateType, TimestampType, AnyType
}
