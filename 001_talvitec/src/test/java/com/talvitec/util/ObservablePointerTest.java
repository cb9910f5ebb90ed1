package com.talvitec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ObservablePointerTest {

	@Test
	void observersGetThePreviousValueOnEverySet() {
		ObservablePointer<String> pointer = new ObservablePointer<String>();
		List<Object> seen = new ArrayList<Object>();
		pointer.addObserver((o, arg) -> seen.add(arg + ">" + pointer.get()));
		pointer.set("a");
		pointer.pointTo("b");
		// Setting the same value again still tells the observers (the document tree re-registers).
		pointer.set("b");
		pointer.set(null);
		assertEquals(Arrays.asList("null>a", "a>b", "b>b", "b>null"), seen);
	}
}
