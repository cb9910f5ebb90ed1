package com.talvitec.model.io2;

/** Token literal values and constants. */
public interface XTAReaderConstants {

    /** End of File. */
    int EOF                                 = 0;
    /** RegularExpression Id. */
    int WS                                  = 1;
    /** RegularExpression Id. */
    int COMMENT                             = 2;
    /** RegularExpression Id. */
    int BODY                                = 3; 
    /** RegularExpression Id. */
    int PROCESS                             = 4; 
    /** RegularExpression Id. */
    int LOCAL                               = 5; 
    /** RegularExpression Id. */
    int EXTERNAL                            = 6;
	/** RegularExpression Id. */
	int INT                                 = 7; 
	/** RegularExpression Id. */
	int CHAN                                = 8;

	/** RegularExpression Id. */
	int CLOCK                               = 9;
	/** RegularExpression Id. */
	int CONST                               = 10; 
	/** RegularExpression Id. */
	int URGENT                              = 11;
	/** RegularExpression Id. */
	int INIT                                = 12;
	/** RegularExpression Id. */
	int STATE                               = 13; 
	/** RegularExpression Id. */
	int TRANS                               = 14; 
	/** RegularExpression Id. */
	int COMMIT                              = 15; 
    /** RegularExpression Id. */
	int GUARD                               = 16; 
	/** RegularExpression Id. */
	int SYNC                                = 17; 
	/** RegularExpression Id. */
	int ASSIGN                              = 18; 
	/** RegularExpression Id. */
	int SYSTEM                              = 19;
	/** RegularExpression Id. */
	int IMPORT                              = 20;
	/** RegularExpression Id. */
	int FROM                                = 21;
	/** RegularExpression Id. */
	int BECOMES                             = 22;
	/** RegularExpression Id. */
	int LESS                                = 23;
	/** RegularExpression Id. */
	int LEQ                                 = 24;
	/** RegularExpression Id. */
    int OPEN                                = 25;
	/** RegularExpression Id. */
    int CLOSE                               = 26;
	/** RegularExpression Id. */
    int QM                                  = 27;
	/** RegularExpression Id. */
    int EXCLMARK                            = 28;
	/** RegularExpression Id. */
    int COMMA                               = 29;
	/** RegularExpression Id. */
    int SEMICOLON                           = 30;
	/** RegularExpression Id. */
    int OPBRACE                             = 31;
	/** RegularExpression Id. */
    int CLBRACE                             = 32;
	/** RegularExpression Id. */
    int SLASH                               = 33;
	/** RegularExpression Id. */
    int DOT                                 = 34;
	/** RegularExpression Id. */
    int EQUAL                               = 35;
    /** RegularExpression Id. */
    int OPBR                                = 36;
    /** RegularExpression Id. */
    int CLBR                                = 37;
    /** RegularExpression Id. */
    int PLUS                                = 38;
    /** RegularExpression Id. */
    int TIMES                               = 39;
    /** RegularExpression Id. */
    int MINUS                               = 40;
    /** RegularExpression Id. */
    int IMPLIES                             = 41;
    /** RegularExpression Id. */
    int COLON                               = 42;
    /** RegularExpression Id. */
    int ISNOT                               = 43;
    /** RegularExpression Id. */
    int IS                                  = 44;
    /** RegularExpression Id. */
    int GEQ                                 = 45;
    /** RegularExpression Id. */
    int GRT                                 = 46;

	/** RegularExpression Id. */
	int ID                                  = 47;
	/** RegularExpression Id. */
	int NAT                                 = 48; 
    /** RegularExpression Id. */
    int ERROR                               = 49;

    /** Lexical state. */
    int DEFAULT                             = 0;

    /** Literal token values. */
    String[] tokenImage = {
        "<EOF>",
            "<WS>",
            "<COMMENT>",
            "\"body\"",
            "\"process\"",
            "\"local\"",
            "\"external\"",
            "\"int\"",
            "\"chan\"",
            "\"clock\"",
            "\"const\"",
            "\"urgent\"",
            "\"init\"",
            "\"state\"",
            "\"trans\"",
            "\"commit\"",
            "\"guard\"",
 			"\"sync\"",
 			"\"assign\"",
 			"\"system\"",
			"\"import\"",
			"\"from\"",
			"\":=\"",
			"\"<\"",
			"\"<=\"",
			"\"(\"",
			"\")\"",
			"\"?\"",
			"\"!\"",
			"\",\"",
			"\";\"",
			"\"{\"",
			"\"}\"",
			"\"/\"",
			"\".\"",
			"\"=\"",
			"\"[\"",
			"\"]\"",
			"\"+\"",
			"\"*\"",
			"\"-\"",
			"\"->\"",
			"\":\"",
			"\"!=\"",
			"\"==\"",
			"\">=\"",
			"\">\"",
			"<ID>",
			"<NAT>",
			"<ERROR>",
    };

}
