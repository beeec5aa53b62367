/**
 * Indexed by sound id. The low nibble is priority; higher bits match init(group<<4). For example,
 * 49 (0x31) is priority 1 in group 1.
 */
public interface SoundFlags {
	// low nibble: priority; upper bits: sound groups whose players are created up front
	public static int soundFlags[] = {
			1, // 0
			1, // 1
			1, // 2
			1, // 3
			49, // 4
			1, // 5
			49,	// 6
			49,	// 7
			51,	// 8
			3,	// 9
			3,	// 10
			3,	// 11
			3,	// 12
			51,	// 13
			3,	// 14
			3,	// 15
			3,	// 16
			3,	// 17
			50,	// 18
			5,	// 19
			5,	// 20
			5,	// 21
			52,	// 22
			5,	// 23
			3,	// 24
			3,	// 25
			3,	// 26
			3,	// 27
			3,	// 28
			1,	// 29
			1,	// 30
			1,  // 31
			1,  // 32
			1,  // 33
			1,  // 34
			1,  // 35
	};
};
