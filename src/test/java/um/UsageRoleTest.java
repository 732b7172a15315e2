/*
 * Tests UsageRole against a small fixture database that is loaded once before all tests. Each role
 * is reached through ALICE's role list. The tests check that rows flagged as deleted are left out
 * of tcode lists, user counts, role searches and license lookups.
 */
package um;

import cn.SapUser;
import cn.TestDatabase;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/***
 * Role 1 is a composite of roles 2 and 3; its link to role 4 is deleted. Deleted rows: role 4, tcode
 * SE16, the link of role 3 to SU01, BOB's assignment to role 1 and the user CAROL.
 */
class UsageRoleTest {

	/**
	 * ALICE holds live assignments to roles 1 and 2 only, so role() can find only those two.
	 */
	private static final SapUser ALICE = SapUser.createUser(1, "ALICE", "PRD", "100");

	@BeforeAll
	static void rows() throws Exception {
		// The last value in each link and assignment tuple is the deletion flag, so (1, 4, 1) is
		// the deleted composite link to role 4.
		TestDatabase.reset(
				"INSERT INTO um_license_category (id, name) VALUES (1, 'Advanced Use');",
				"INSERT INTO um_role (id, `system`, client, type, role, license_category_id, um_delete) VALUES "
						+ "(1, 'PRD', '100', 'C', 'Z_BUYER', 1, 0), (2, 'PRD', '100', 'S', 'Z_ORDER', NULL, 0), "
						+ "(3, 'PRD', '100', 'S', 'Z_DISPLAY', NULL, 0), (4, 'PRD', '100', 'S', 'Z_OLD', NULL, 1);",
				"INSERT INTO um_role_comp VALUES (1, 2, 0), (1, 3, 0), (1, 4, 1);",
				"INSERT INTO um_tcode (id, tcode, um_delete) VALUES (1, 'ME21N', 0), (2, 'SE16', 1), (3, 'ME23N', 0), (4, 'SU01', 0), (5, 'MM01', 0);",
				"INSERT INTO um_role_tcode VALUES (2, 1, 0), (2, 2, 0), (3, 3, 0), (3, 4, 1), (4, 5, 0);",
				"INSERT INTO um_user VALUES (1, 'ALICE', 0), (2, 'BOB', 0), (3, 'CAROL', 1);",
				"INSERT INTO um_user_role VALUES (1, 1, 'PRD', '100', 0), (1, 2, 'PRD', '100', 0), "
						+ "(2, 1, 'PRD', '100', 1), (3, 1, 'PRD', '100', 0);");
	}

	/**
	 * Returns null for any role ALICE lacks; role(3) would be null, and the chained calls in the
	 * tests would then throw.
	 */
	private static UsageRole role(int id) {
		for (UsageRole role : UsageRole.getRolesForUser(ALICE)) {
			if (role.id == id) return role;
		}
		return null;
	}

	@Test
	void createdRolesAreCached() {
		assertFalse(UsageRole.exists(99));
		UsageRole role = UsageRole.create(99, "Z_NEW", "", false, "PRD", "100", 0);
		assertTrue(UsageRole.exists(99));
		assertSame(role, UsageRole.getExisting(99));
	}

	@Test
	void licenseCategoryOrEmpty() {
		assertEquals("Advanced Use", role(1).getLicenseCategory().getName());
		assertEquals("Advanced Use", role(1).getLicenseCategoryName());
		assertNull(role(2).getLicenseCategory());
		assertEquals("", role(2).getLicenseCategoryName());
	}

	@Test
	void compositeCollectsItsChildrensLiveTcodes() {
		UsageRole buyer = role(1);
		// Role 2 gives ME21N because SE16 is deleted. Role 3 gives ME23N because its link to SU01
		// is deleted. The deleted link to role 4 keeps MM01 out.
		assertEquals("[ME21N, ME23N]", Arrays.toString(buyer.getUMTcodeNames()));
		assertEquals(2, buyer.getUMTcodes().size());
		assertEquals(2, buyer.getTcodeCount());
		assertTrue(buyer.hasTcode("ME23N"));
		assertFalse(buyer.hasTcode("SU01"));
		assertEquals(1, role(2).getTcodeCount());
	}

	@Test
	void liveUsersOfARole() {
		UsageRole buyer = role(1);
		// BOB's assignment is deleted and CAROL is a deleted user, leaving ALICE alone.
		assertEquals(1, buyer.getUserCount());
		assertEquals("[ALICE]", Arrays.toString(buyer.getUserNames()));
		assertEquals("PRD", buyer.getUsers()[0].system);
		assertEquals(1, role(2).getUserCount());
	}

	@Test
	void rolesWithTcode() {
		UsageRole[] roles = UsageRole.getRolesWithTcode("ME21N", "PRD", "100");
		// Role 1 reaches ME21N through its child role 2. The ids are sorted first, so the order of
		// the result does not matter.
		assertEquals("[1, 2]", Arrays.toString(Arrays.stream(roles).mapToInt(role -> role.id).sorted().toArray()));
		// MM01 is reachable only through role 4, which is deleted.
		assertEquals(0, UsageRole.getRolesWithTcode("MM01", "PRD", "100").length);
	}

	@Test
	void rolesForUser() {
		assertEquals(2, UsageRole.getRolesForUser(ALICE).length);
		// BOB's only assignment is deleted.
		assertEquals(0, UsageRole.getRolesForUser(SapUser.createUser(2, "BOB", "PRD", "100")).length);
	}
}
