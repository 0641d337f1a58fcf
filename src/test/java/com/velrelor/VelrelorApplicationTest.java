package com.velrelor;

import static org.junit.Assert.assertEquals;

import com.velrelor.util.FragmentUri;

import org.junit.Test;

public class VelrelorApplicationTest extends AppTestBase {

	@Test
	public void startFillsTitlesVendorAndVersion() {
		assertEquals(FragmentUri.values().length, VelrelorApplication.getTitles().size());
		assertEquals("推荐", VelrelorApplication.getTitles().get(FragmentUri.Guide));
		assertEquals("ibobarpro", VelrelorApplication.getVender());
		assertEquals("1.0", VelrelorApplication.VESION_NAME);
		app().clear();
		assertEquals(FragmentUri.values().length, VelrelorApplication.getTitles().size());
	}
}
