/*
 * Integer constants shared by the protocol code through "implements Constants": a packet signature
 * and protocol version, packet type codes, and per-packet flags, status codes, result codes and
 * field indexes. The packet and flag names carry the hexadecimal form of their decimal values, so
 * REQUEST_HELLO is 4097, that is 0x1001, and PACKET_1008_FLAG_0040 is 64, that is 0x40. Account
 * statuses are small integers plus STATUS_FLAG, the sign bit alone. MailAgent sends the sign bit
 * combined with STATUS_ONLINE when the login code is STATUS_FLAGGED_ONLINE.
 */
package agent;

/**
 * Интерфейс содержит константы, необходимые для работы программы.
 * 
 */
public interface Constants
{
/**
 * Сигнатура почтового пакета.
 */
    int DEF_SIGNATURE = 0xdeadbeef;
    int PROTO_VERSION = 65545;

    int ID_MAILAGENT  = 44;

/**
 * Типы пакетов и их параметры.
 */
    int REQUEST_HELLO  = 4097;
    int RESP_HELLO     = 4098;
    int RESP_LOGIN_OK  = 4100;
    int RESP_LOGIN_REJ = 4101;
    int REQUEST_PING   = 4102;
    int PACKET_1008    = 4104;
    /**
     * Each flag is a single bit, so several can be combined with | and tested with &.
     */
    int PACKET_1008_FLAG_0001 = 1;
    int PACKET_1008_FLAG_0004 = 4;
    int PACKET_1008_FLAG_0008 = 8;
    int PACKET_1008_FLAG_0040 = 64;
    int PACKET_1008_FLAG_0080 = 128;
    int PACKET_1008_FLAG_0200 = 512;
    int PACKET_1008_FLAG_0400 = 1024;
    int PACKET_1008_FLAG_1000 = 4096;
    int PACKET_1008_LIMIT     = 50;
    int PACKET_1008_MAX_SIZE  = 13992;
    int PACKET_1009 = 4105;
    int PACKET_1011 = 4113;
    int PACKET_1012 = 4114;
    /**
     * Apart from 0, these values are named by their hexadecimal form, 0x8001 to 0x8006.
     */
    int PACKET_1012_STATUS_0000 = 0;
    int PACKET_1012_STATUS_8001 = 32769;
    int PACKET_1012_STATUS_8003 = 32771;
    int PACKET_1012_STATUS_8004 = 32772;
    int PACKET_1012_STATUS_8005 = 32773;
    int PACKET_1012_STATUS_8006 = 32774;
    int RESP_USER_STATUS = 4111;

/**
 * Статусы учетной записи.
 */
    int STATUS_OFFLINE = 0,
        STATUS_ONLINE  = 1,
        STATUS_AWAY    = 2,
        STATUS_FLAGGED_ONLINE = 3,
        STATUS_FLAG    = -2147483648;

    int RESP_LOGOUT      = 4115;
    int LOGOUT_FLAG_0010 = 16;
    int PACKET_1014      = 4116;
    int RESP_USER_INFO   = 4117;
    int PACKET_1019      = 4121;
    int PACKET_1019_FLAG_01 = 1;
    int PACKET_1019_FLAG_02 = 2;
    int PACKET_1019_FLAG_04 = 4;
    int PACKET_1019_FLAG_08 = 8;
    int PACKET_1019_FLAG_10 = 16;
    int PACKET_1019_FLAG_20 = 32;
    int PACKET_101A = 4122;
    int PACKET_101A_RESULT_0 = 0;
    int PACKET_101A_RESULT_1 = 1;
    int PACKET_101A_RESULT_2 = 2;
    int PACKET_101A_RESULT_3 = 3;
    int PACKET_101A_RESULT_4 = 4;
    int PACKET_101A_RESULT_5 = 5;
    int PACKET_101A_RESULT_6 = 6;
    int PACKET_101B = 4123;
    int PACKET_101C = 4124;
    int PACKET_101D = 4125;
    int PACKET_101E = 4126;
    int PACKET_1020 = 4128;
    int PACKET_1021 = 4129;
    int PACKET_1022 = 4130;
    int PACKET_1028 = 4136;
    int PACKET_1028_VALUE_1 = 1;
    int PACKET_1028_VALUE_0 = 0;
    int PACKET_1028_VALUE_2 = 2;
    int PACKET_1028_VALUE_3 = 3;
    int PACKET_1029 = 4137;
    /**
     * Field indexes 0 to 16, numbered consecutively.
     */
    int PACKET_1029_FIELD_0  = 0;
    int PACKET_1029_FIELD_1  = 1;
    int PACKET_1029_FIELD_2  = 2;
    int PACKET_1029_FIELD_3  = 3;
    int PACKET_1029_FIELD_4  = 4;
    int PACKET_1029_FIELD_5  = 5;
    int PACKET_1029_FIELD_6  = 6;
    int PACKET_1029_FIELD_7  = 7;
    int PACKET_1029_FIELD_8  = 8;
    int PACKET_1029_FIELD_9  = 9;
    int PACKET_1029_FIELD_10 = 10;
    int PACKET_1029_FIELD_11 = 11;
    int PACKET_1029_FIELD_12 = 12;
    int PACKET_1029_FIELD_13 = 13;
    int PACKET_1029_FIELD_14 = 14;
    int PACKET_1029_FIELD_15 = 15;
    int PACKET_1029_FIELD_16 = 16;
    int RESP_MAILBOX_STATUS = 4147;
    int RESP_CONTACT_LIST   = 4151;
    int RESP_CONTACT_LIST_RESULT_0 = 0;
    int RESP_CONTACT_LIST_RESULT_1 = 1;
    int RESP_CONTACT_LIST_RESULT_2 = 2;
    int RESP_CONTACT_LIST_FLAG_1   = 1;
    int REQUEST_LOGIN2  = 4152;
    int LOGIN_FLAG_0100 = 256;
    int PACKET_1039 = 4153;
    int PACKET_1040 = 4160;
    int PACKET_1040_VALUE_1 = 1;
    int PACKET_1040_VALUE_0 = 0;
    int RESP_NEW_MAIL = 4168;
    /**
     * 16777216 is 0x1000000, that is bit 24.
     */
    int NEW_MAIL_FLAG_1000000 = 16777216;
}
